/*
 * Checks the accessibility service as the system finds it and as it behaves once connected. The
 * first test asks the package manager for this package's accessibility services and builds an
 * AccessibilityServiceInfo from the match, which fails if the service's config metadata cannot
 * load. The second test connects the service and finds the overlay it adds by comparing the window
 * manager's views before and after. It then uses the service to show and hide a module window and
 * interrupts it twice.
 */
package cn.cylatra.floatweb.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import cn.cylatra.floatweb.UniHostActivity;
import cn.cylatra.floatweb.WebFloatModule;
import cn.cylatra.floatweb.WebFloatModuleTest.Answers;
import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

  @Test
  public void theSystemFindsItWithItsPermissionAndConfig() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
        new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(context.getPackageName()),
        PackageManager.GET_META_DATA);
    // Exactly one match, so a missing declaration or a second one fails here.
    assertEquals(1, found.size());
    assertEquals(MyAccessibilityService.class.getName(), found.get(0).serviceInfo.name);
    // Android only binds an accessibility service that is guarded by this permission.
    assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, found.get(0).serviceInfo.permission);
    new AccessibilityServiceInfo(found.get(0), context); // throws when the config does not load
  }

  @Test
  public void connectedItAddsItsOverlayAndShowsAndHidesAWindow() {
    MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
    // Snapshot before connecting; whatever remains after removing these is what onServiceConnected
    // added.
    List<View> before = new ArrayList<>(windowViews());
    service.onServiceConnected();
    List<View> added = new ArrayList<>(windowViews());
    added.removeAll(before);
    assertEquals(1, added.size());
    int flags = ((WindowManager.LayoutParams) added.get(0).getLayoutParams()).flags;
    // With FLAG_NOT_TOUCHABLE set, the overlay passes touches through to whatever lies beneath it.
    assertTrue(flags + " lets touches through", (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

    WebFloatModule module = (WebFloatModule) Robolectric.buildActivity(UniHostActivity.class).setup().get().module;
    module.create(JSON.parseObject("{id:'w1'}"), new Answers());
    SuspendedWindowData window = module.getWindowData("w1");
    // The window's view is added through the service and must appear among the window manager's
    // views; hiding must take it off again.
    service.showCustomOverlay(window);
    assertTrue(window.isVisible());
    assertTrue(windowViews().contains(window.getView()));
    service.hideCustomOverlay(window);
    assertFalse(window.isVisible());
    assertFalse(windowViews().contains(window.getView()));

    service.onInterrupt();
    assertFalse(windowViews().contains(added.get(0)));
    // A second interrupt, after the overlay has been removed, must not throw.
    service.onInterrupt(); // again, with the overlay already gone
  }

  /**
   * Idling first lets queued adds and removes land before the views are listed.
   */
  private static List<View> windowViews() {
    shadowOf(Looper.getMainLooper()).idle();
    return WindowManagerGlobal.getInstance().getWindowViews();
  }
}
