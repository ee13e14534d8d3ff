/*
 * Drives the module end to end under Robolectric, in the order an app's script would call it. It
 * gets the module that the host activity loads, then walks the overlay-permission request through
 * the settings screen and its result. Next it creates two windows, shows, updates and hides them,
 * talks to a page through its Android bridge, destroys one window and tries a bad URL. print
 * builds callbacks that write each answer as JSON, and state idles the main looper before printing
 * each window's visibility, frame and last loaded URL, so the output follows the call order.
 */
package cn.cylatra.floatweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;
import cn.cylatra.floatweb.webapi.NativeBridge;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: the uni-app host's part under Robolectric (UniHostActivity loads the registered module),
 * then the calls an app's script makes, printing every callback's answer and each window's state.
 * Run: mvn -q test -Dtest=FloatWebExample
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWebExample {
  /**
   * Set once at the start of run; print, state and webView all read it, so they only work after
   * that.
   */
  WebFloatModule module;

  @Test
  public void run() {
    // setup() runs onCreate, where the host creates the registered module and gives it an SDK
    // instance whose context is this activity; the cast holds only if the registered class is
    // WebFloatModule.
    UniHostActivity host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
    module = (WebFloatModule) host.module;

    System.out.println("canDrawOverlays() = " + module.canDrawOverlays());
    // Without the permission this starts the settings screen for a result; peeking leaves that
    // request queued so receiveResult below can answer it.
    module.applyPermission(print("applyPermission success"), print("applyPermission fail"));
    Intent asked = shadowOf(host).peekNextStartedActivityForResult().intent;
    System.out.println("started for result: " + asked.getAction() + " " + asked.getDataString());
    // Granted before the result is delivered, so the module's onActivityResult, which the host
    // forwards, sees the permission already on.
    ShadowSettings.setCanDrawOverlays(true); // the user allows it on that screen
    shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

    // Neither window appears until show; the page window loads its URL and uses drag type 3.
    module.create(JSON.parseObject("{id:'panel',toolbar:true,x:40,y:120,width:300,height:400,data:{user:'Li'}}"),
        print("panel"));
    module.create(JSON.parseObject("{id:'page',url:'https://example.com/',x:0,y:0,dragType:3}"), print("page"));
    module.show("panel");
    module.show("page");
    // state idles first, so the show fades have finished before the values are read.
    state("shown");

    // One update changes the content, the data and the frame together.
    module.update(JSON.parseObject("{id:'panel',html:'<p>hello</p>',css:'p{color:red}',javaScript:'go()',"
        + "data:{user:'Wang'},x:60,y:200,width:320,height:420}"), print("update"));
    module.setDragType(1, "page");
    module.hide("page");
    state("updated, page hidden");

    // The object the page's script reaches as "Android"; callback hands a key and value to the
    // window's create callback.
    NativeBridge bridge = (NativeBridge) shadowOf(webView("panel")).getJavascriptInterface("Android");
    System.out.println("Android.getData() = " + bridge.getData());
    bridge.callback("clicked", "ok");

    // The ftp URL is refused with code -1, so no window "bad" is kept.
    module.destroy(print("destroy page"), "page");
    module.create(JSON.parseObject("{id:'bad',url:'ftp://example.com/'}"), print("bad url"));
  }

  /**
   * invokeAndKeepAlive is what create's callback receives, so later answers on that window are
   * printed as "kept alive".
   */
  UniJSCallback print(String name) {
    return new UniJSCallback() {
      @Override
      public void invoke(Object data) {
        System.out.println(name + " -> " + JSON.toJSONString(data));
      }

      @Override
      public void invokeAndKeepAlive(Object data) {
        System.out.println(name + " (kept alive) -> " + JSON.toJSONString(data));
      }
    };
  }

  void state(String when) {
    WebFloatModuleTest.idle();
    System.out.println(when + ":");
    // getWindowData throws IllegalArgumentException for an unknown id, so state must run before
    // "page" is destroyed.
    for (String id : new String[] {"panel", "page"}) {
      SuspendedWindowData window = module.getWindowData(id);
      WindowManager.LayoutParams params = window.getLayoutParams();
      System.out.printf("  %s: visible=%s x=%d y=%d width=%d height=%d url=%s%n", id, window.isVisible(),
          params.x, params.y, params.width, params.height, shadowOf(webView(id)).getLastLoadedUrl());
    }
  }

  WebView webView(String id) {
    return WebFloatModuleTest.webView(module.getWindowData(id));
  }
}
