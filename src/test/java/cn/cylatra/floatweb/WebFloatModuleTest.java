/*
 * Tests WebFloatModule under Robolectric through the calls an app's script makes, with a fresh
 * host activity and module for each test. Windows are created with JSON options; each test reads
 * the window's data, its view and layout params, and the ShadowWebView of its page. shown creates
 * and shows a window and returns its data once idle. webView finds the page inside a window, idle
 * runs the main looper one second ahead so fades and posted work finish, and drag plays a finger
 * down, move and up. Answers records every JSON answer, and the other test classes in the package
 * reuse it together with drag, idle and webView.
 */
package cn.cylatra.floatweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;
import cn.cylatra.floatweb.webapi.Generator;
import cn.cylatra.floatweb.webapi.MapNavigation;
import cn.cylatra.floatweb.webapi.NativeBridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebFloatModuleTest {
  UniHostActivity host;
  WebFloatModule module;
  /**
   * Passed to create, which keeps its callback alive; later events on that window, such as the
   * "update" message or a close, land here too.
   */
  final Answers answers = new Answers();

  @Before
  public void setUp() {
    // A new activity per test, so each test gets its own module and window registry.
    host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
    module = (WebFloatModule) host.module;
  }

  // overlay permission

  @Test
  public void withoutThePermissionItOpensTheSettingsAndTheResultCallsTheMatchingCallback() {
    Answers success = new Answers();
    Answers fail = new Answers();
    // Without the permission it returns false, answers fail at once with code -1 and opens the
    // settings screen for a result.
    assertFalse(module.applyPermission(success, fail));
    ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
    // The data URI names this app's package with the "package:" scheme, so the screen opens on
    // this app.
    assertEquals("package:com.quanovik.mapp", asked.intent.getDataString());
    assertEquals(-1, fail.last().getIntValue("code"));

    shadowOf(host).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
    // A cancelled result with the permission still off answers fail a second time.
    assertEquals(2, fail.all.size());
    ShadowSettings.setCanDrawOverlays(true);
    // Once the permission is on, an OK result answers success once and leaves fail untouched.
    shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, null);
    assertEquals(1, success.all.size());
    assertEquals(2, fail.all.size());
  }

  @Test
  public void withThePermissionItAnswersSuccessAndTheSettingsScreenStaysReachable() {
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(module.canDrawOverlays());
    // With the permission already on it answers code 0 at once and never touches the null fail
    // callback.
    assertTrue(module.applyPermission(answers, null));
    assertEquals(0, answers.last().getIntValue("code"));

    // Unlike applyPermission, this starts the screen plainly, not for a result.
    module.goToPermissionSetting();
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
    assertEquals("package:com.quanovik.mapp", started.getDataString());
  }

  // create, show, hide, toggle

  @Test
  public void createAndShowPutsTheWindowOnTheWindowManager() {
    SuspendedWindowData window = shown("{id:'w1',x:30,y:40,width:200,height:300}");
    assertEquals(0, answers.last().getIntValue("code"));
    assertEquals("w1", answers.last().getJSONObject("data").getString("id"));
    // Create answers through invokeAndKeepAlive so the same callback can be answered again later.
    assertTrue(answers.keptAlive);

    View view = window.getView();
    assertTrue(window.isVisible());
    assertTrue(view.isAttachedToWindow());
    // After idling, the fade-in has ended at full opacity.
    assertEquals(1f, view.getAlpha(), 0f);
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
    assertEquals(List.of(30, 40, 200, 300), List.of(params.x, params.y, params.width, params.height));
  }

  @Test
  public void createFillsInDefaultsAndRefusesAUrlThatIsNotHttpOrFile() {
    // Null options give the id "window" and these defaults, for example y 500 and a 50 by 50
    // frame; the id itself is not stored among the settings.
    module.create(null, answers);
    assertEquals(JSON.parseObject("{x:0,y:500,width:50,height:50,url:'file:///android_asset/index.html',"
        + "toolbar:false,dragType:2,transparent:true,debug:false}"), module.getWindowData("window").getSettings());

    // Only http(s) and file URLs pass; an ftp URL is answered with -1 and the window is never
    // registered.
    module.create(JSON.parseObject("{id:'bad',url:'ftp://host/page'}"), answers);
    assertEquals(-1, answers.last().getIntValue("code"));
    assertEquals("url Unable to find file path!", answers.last().getString("msg"));
    assertThrows(IllegalArgumentException.class, () -> module.getWindowData("bad"));
  }

  @Test
  public void hideFadesToGoneAndToggleWithNoValueFlips() {
    SuspendedWindowData window = shown("{id:'w1'}");
    // Hide fades the view out and then marks it GONE, so the checks wait for idle.
    module.hide("w1");
    idle();
    assertFalse(window.isVisible());
    assertEquals(View.GONE, window.getView().getVisibility());
    // A null value flips the current visibility: hidden becomes shown, then hidden again.
    module.toggle("w1", null);
    idle();
    assertTrue(window.isVisible());
    assertEquals(View.VISIBLE, window.getView().getVisibility());
    module.toggle("w1", null);
    idle();
    assertFalse(window.isVisible());
  }

  @Test
  public void callsOnAnUnknownWindowThrow() {
    // Each call on an id that was never created throws instead of answering a callback.
    assertThrows(IllegalArgumentException.class, () -> module.show("none"));
    assertThrows(IllegalArgumentException.class, () -> module.hide("none"));
    assertThrows(IllegalArgumentException.class, () -> module.toggle("none", true));
    assertThrows(IllegalArgumentException.class, () -> module.setDragType(1, "none"));
  }

  // destroy

  @Test
  public void destroyTakesTheWindowOffAndReleasesItsPageShownOrNot() {
    SuspendedWindowData window = shown("{id:'w1'}");
    Answers destroyed = new Answers();
    // Destroy removes a shown view from the window manager, destroys its WebView and unregisters
    // the id.
    module.destroy(destroyed, "w1");
    idle();
    assertEquals(0, destroyed.last().getIntValue("code"));
    assertFalse(window.getView().isAttachedToWindow());
    assertTrue(shadowOf(webView(window)).wasDestroyCalled());
    assertThrows(IllegalArgumentException.class, () -> module.getWindowData("w1"));

    // A window never shown can also be destroyed with code 0; destroying the same id again answers
    // -1 instead of throwing.
    module.create(JSON.parseObject("{id:'w2'}"), answers);
    module.destroy(destroyed, "w2");
    assertEquals(0, destroyed.last().getIntValue("code"));
    module.destroy(destroyed, "w2");
    assertEquals(-1, destroyed.last().getIntValue("code"));
  }

  // update, frame

  @Test
  public void updateMovesResizesAndReloadsTheWindowAndTellsItsCallback() {
    SuspendedWindowData window = shown("{id:'w1'}");
    WebView webView = webView(window);
    Answers updated = new Answers();
    // The frame goes to both the window's params and the WebView's own layout; the html change
    // causes exactly one reload.
    module.update(JSON.parseObject("{id:'w1',x:15,y:25,width:120,height:80,html:'<p>hi</p>'}"), updated);
    assertEquals(0, updated.last().getIntValue("code"));
    assertEquals("update", answers.last().getString("msg"));
    WindowManager.LayoutParams params = window.getLayoutParams();
    assertEquals(List.of(15, 25, 120, 80), List.of(params.x, params.y, params.width, params.height));
    assertEquals(List.of(120, 80), List.of(webView.getLayoutParams().width, webView.getLayoutParams().height));
    assertEquals(1, shadowOf(webView).getReloadInvocations());

    // Updating a window before it is shown stores the frame, and show applies it.
    module.create(JSON.parseObject("{id:'w2'}"), answers);
    module.update(JSON.parseObject("{id:'w2',x:15,y:25,width:120,height:80}"), updated);
    assertEquals(0, updated.last().getIntValue("code"));
    module.show("w2");
    idle();
    params = (WindowManager.LayoutParams) module.getWindowData("w2").getView().getLayoutParams();
    assertEquals(List.of(15, 25, 120, 80), List.of(params.x, params.y, params.width, params.height));
  }

  @Test
  public void updatePushesDataByScriptAndLoadsOnlyAGoodUrl() {
    ShadowWebView page = shadowOf(webView(shown("{id:'w1'}")));
    // New data reaches the page through a javascript: URL that sets window.receiveUpdateData; the
    // data is turned into JSON text and then quoted again as a script string, so its quotes are
    // escaped twice. A css change without html causes no reload.
    module.update(JSON.parseObject("{id:'w1',data:{n:'say \"hi\"'},css:'p{}'}"), answers);
    assertEquals("javascript:(function() { window.receiveUpdateData = "
        + "JSON.stringify(\"{\\\"n\\\":\\\"say \\\\\\\"hi\\\\\\\"\\\"}\"); })()", page.getLastLoadedUrl());
    assertEquals(0, page.getReloadInvocations());

    // An https URL is loaded; about:blank is refused with -1 and the page keeps its last URL.
    module.update(JSON.parseObject("{id:'w1',url:'https://example.com/a'}"), answers);
    assertEquals("https://example.com/a", page.getLastLoadedUrl());
    module.update(JSON.parseObject("{id:'w1',url:'about:blank'}"), answers);
    assertEquals(-1, answers.last().getIntValue("code"));
    assertEquals("https://example.com/a", page.getLastLoadedUrl());
  }

  // drag by touching the WebView

  @Test
  public void touchDragsTheWindowByItsDragType() {
    // Starting at x 100 and y 100 with width 100, drag type 1 ignores the finger, so the window
    // stays at 100,100.
    SuspendedWindowData window = shown("{id:'w1',x:100,y:100,width:100,height:100,dragType:1}");
    WebView webView = webView(window);
    WindowManager.LayoutParams params = window.getLayoutParams();
    drag(webView, 50, 70);
    assertEquals(List.of(100, 100), List.of(params.x, params.y));

    // Type 2 follows the finger: 100 + 50 = 150 and 100 + 70 = 170.
    module.setDragType(2, "w1");
    drag(webView, 50, 70);
    assertEquals(List.of(150, 170), List.of(params.x, params.y));

    int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
    // Type 3 ends against a side. Moving by screenWidth/2 − 150 leaves x at screenWidth/2 − 50,
    // with the window's middle exactly at half the screen, and it ends at screenWidth − 100.
    // Moving back by half a screen leaves x at screenWidth/2 − 100, and it ends at 0.
    module.setDragType(3, "w1");
    drag(webView, screenWidth / 2 - 150, 0);
    assertEquals(screenWidth - 100, params.x);
    drag(webView, -screenWidth / 2, 0);
    assertEquals(0, params.x);
  }

  // focus

  @Test
  public void setFocusableSetsTheFlagsOnlyOnTheMainThreadAndOnAShownWindow() throws Exception {
    module.create(JSON.parseObject("{id:'w1'}"), answers);
    // The window must be shown before focus can change; otherwise this throws
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> module.setFocusable(true, "w1"));
    module.show("w1");
    idle();
    module.setFocusable(true, "w1");
    // The flags are replaced whole: exactly FLAG_NOT_TOUCH_MODAL when focusable, exactly
    // FLAG_NOT_FOCUSABLE when not.
    assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, module.getWindowData("w1").getLayoutParams().flags);
    module.setFocusable(false, "w1");
    assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, module.getWindowData("w1").getLayoutParams().flags);

    // The throw is caught on the other thread and checked after join, because a failed assertion
    // on that thread would not fail the test.
    AtomicReference<Throwable> thrown = new AtomicReference<>();
    Thread other = new Thread(() -> {
      try {
        module.setFocusable(true, "w1");
      } catch (Throwable e) {
        thrown.set(e);
      }
    });
    other.start();
    other.join();
    assertTrue(thrown.get() instanceof IllegalStateException);
  }

  // page control and injection

  @Test
  public void evalJsRunsScriptInThePageAndReloadReloadsIt() {
    ShadowWebView page = shadowOf(webView(shown("{id:'w1'}")));
    // The script is wrapped in a javascript: URL that runs it inside an anonymous function.
    module.evalJS("go()", "w1");
    assertEquals("javascript:(function() { go() })()", page.getLastLoadedUrl());
    module.reload("w1");
    assertEquals(1, page.getReloadInvocations());
  }

  @Test
  public void theFinishedPageGetsTheHelperScriptCarryingGeneratorsCode() {
    // With no url the default asset page loads, and the html, css and script are served to it
    // through the "Generator" interface.
    module.create(JSON.parseObject("{html:'<p>hi</p>',css:'p{}',javaScript:'go()'}"), answers);
    WebView webView = webView(module.getWindowData("window"));
    ShadowWebView page = shadowOf(webView);
    assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
    // Robolectric's WebView loads nothing, so the page-finished event is fired by hand to trigger
    // the injected helper script.
    page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
    String script = page.getLastEvaluatedJavascript();
    for (String part : List.of("function putCallback", "function getData", "Generator.getHtmlCode()",
        "Generator.getCssCode()", "Generator.getJavaScriptCode()")) {
      assertTrue(part, script.contains(part));
    }
    Generator generator = (Generator) page.getJavascriptInterface("Generator");
    assertEquals(List.of("<p>hi</p>", "p{}", "go()"),
        List.of(generator.getHtmlCode(), generator.getCssCode(), generator.getJavaScriptCode()));
  }

  // the page's bridges

  @Test
  public void theAndroidBridgeAnswersThePageAndStartsTheApp() {
    // getData returns the window's data as JSON, and callback puts its key and value into the data
    // of an answer to the create callback.
    module.create(JSON.parseObject("{data:{user:'Li'}}"), answers);
    NativeBridge bridge = (NativeBridge) shadowOf(webView(module.getWindowData("window"))).getJavascriptInterface("Android");
    assertEquals("{\"user\":\"Li\"}", bridge.getData());
    assertTrue(bridge.callback("clicked", "ok"));
    assertEquals("ok", answers.last().getJSONObject("data").getString("clicked"));

    // goApp starts an explicit component; resolving it proves the manifest declares that activity.
    assertTrue(bridge.goApp());
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals("com.quanovik.mapp/io.dcloud.PandoraEntry", started.getComponent().flattenToString());
    assertNotNull(host.getPackageManager().resolveActivity(started, 0));
  }

  @Test
  public void theAndroidBridgeChangesItsWindow() {
    // Each bridge call acts on the window that owns the page: the drag type is stored in its
    // settings and focus sets its flags.
    module.create(null, answers);
    SuspendedWindowData window = module.getWindowData("window");
    NativeBridge bridge = (NativeBridge) shadowOf(webView(window)).getJavascriptInterface("Android");
    bridge.show();
    idle();
    assertTrue(window.getView().isAttachedToWindow());
    bridge.resize(120, 80);
    bridge.setPosition(15, 25);
    bridge.setDragType(3);
    bridge.setFocusable(true);
    WindowManager.LayoutParams params = window.getLayoutParams();
    assertEquals(List.of(15, 25, 120, 80), List.of(params.x, params.y, params.width, params.height));
    assertEquals(3, window.getSettings().getIntValue("dragType"));
    assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, params.flags);
    bridge.hide();
    idle();
    assertEquals(View.GONE, window.getView().getVisibility());
  }

  @Test
  public void mapDataPlacesAViewOfThatSizeAtThatOffsetFromTheWebView() {
    SuspendedWindowData window = shown("{width:200,height:200}");
    WebView webView = webView(window);
    ((MapNavigation) shadowOf(webView).getJavascriptInterface("MapData")).setMapPosition(10, 20, 30, 40);
    ViewGroup root = window.getView();
    View placed = root.getChildAt(root.getChildCount() - 1);
    assertEquals(List.of(40, 30), List.of(placed.getLayoutParams().width, placed.getLayoutParams().height));
    assertEquals(webView.getX() + 10, placed.getX(), 0f);
    assertEquals(webView.getY() + 20, placed.getY(), 0f);
    // A null id falls back to the default "window", the one created here without an id.
    module.reload(null);
    assertEquals(1, shadowOf(webView).getReloadInvocations());
  }

  /**
   * getId turns a missing id into the default, so options without an id still find their window.
   */
  SuspendedWindowData shown(String options) {
    JSONObject parsed = JSON.parseObject(options);
    module.create(parsed, answers);
    String id = module.getId(parsed.getString("id"));
    module.show(id);
    idle();
    return module.getWindowData(id);
  }

  /**
   * Returns the first WebView child of the window's root, which must contain one.
   */
  public static WebView webView(SuspendedWindowData window) {
    ViewGroup root = window.getView();
    for (int i = 0; ; i++) {
      if (root.getChildAt(i) instanceof WebView) {
        return (WebView) root.getChildAt(i);
      }
    }
  }

  /**
   * Advances the main looper's clock by one second, running posted work and animations due in that
   * time, such as the fades.
   */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** A finger put down at (200, 200), moved by (dx, dy) and lifted. */
  public static void drag(View view, int dx, int dy) {
    // All three events share one timestamp; idling at the end lets the window's move take effect.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    idle();
  }

  /** The app's callback as the uni-app runtime hands it to the module: keeps what it was given. */
  public static class Answers implements UniJSCallback {
    /**
     * Every answer in arrival order; last() throws when nothing has been answered yet.
     */
    final List<JSONObject> all = new ArrayList<>();
    /**
     * Set once anything is answered through invokeAndKeepAlive, and never cleared.
     */
    boolean keptAlive;

    public JSONObject last() {
      return all.get(all.size() - 1);
    }

    @Override
    public void invoke(Object data) {
      // Each answer is expected to be a JSONObject; any other type fails with ClassCastException.
      all.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
      invoke(data);
      keptAlive = true;
    }
  }
}
