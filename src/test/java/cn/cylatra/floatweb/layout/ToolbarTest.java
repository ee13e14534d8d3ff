/*
 * Tests the toolbar row that a window created with toolbar:true gets as the first child of its
 * root, under native graphics so the close mark has a measured size. setUp creates and shows the
 * default window at 100,100 with a 300 by 300 frame and keeps its data and toolbar. One test drags
 * the toolbar and checks where the window lands; the other presses the close mark and checks that
 * the window is removed and its create callback is told.
 */
package cn.cylatra.floatweb.layout;

import static cn.cylatra.floatweb.WebFloatModuleTest.drag;
import static cn.cylatra.floatweb.WebFloatModuleTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.cylatra.floatweb.UniHostActivity;
import cn.cylatra.floatweb.WebFloatModule;
import cn.cylatra.floatweb.WebFloatModuleTest.Answers;
import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The toolbar's × has a size only where Paint measures text for real: native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarTest {
  final Answers answers = new Answers();
  SuspendedWindowData window;
  StatusBarView toolbar;

  @Before
  public void setUp() {
    WebFloatModule module = (WebFloatModule) Robolectric.buildActivity(UniHostActivity.class).setup().get().module;
    module.create(JSON.parseObject("{toolbar:true,x:100,y:100,width:300,height:300}"), answers);
    module.show(null);
    idle();
    window = module.getWindowData("window");
    // The toolbar comes first among the root's children when toolbar is true.
    toolbar = (StatusBarView) window.getView().getChildAt(0);
  }

  @Test
  public void draggingTheToolbarMovesTheWindow() {
    // The finger goes down at 200,200 and lifts at 250,370. The window ends at x 250 − 200 = 50
    // and y 370 − 200 − status bar height, so the start at 100,100 does not enter the result.
    drag(toolbar, 50, 170);
    WindowManager.LayoutParams params = window.getLayoutParams();
    // The platform's own status bar height, looked up by its resource name.
    int statusBar = toolbar.getResources().getDimensionPixelSize(
        toolbar.getResources().getIdentifier("status_bar_height", "dimen", "android"));
    assertEquals(List.of(50, 170 - statusBar), List.of(params.x, params.y));
  }

  @Test
  public void theCloseMarkRemovesTheWindowAndTellsItsCallback() {
    float x = toolbar.closeX + toolbar.closeWidth / 2;
    float y = toolbar.closeY - toolbar.closeHeight / 2;
    long now = SystemClock.uptimeMillis();
    // A press alone inside the mark's box closes the window; no lift is sent.
    toolbar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    idle();
    assertFalse(window.isVisible());
    assertFalse(window.getView().isAttachedToWindow());
    // The close is reported to the callback that create kept alive.
    assertEquals("close", answers.last().getString("msg"));
  }
}
