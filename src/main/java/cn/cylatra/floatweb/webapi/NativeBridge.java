/*
 * Gives page script inside a floating window a set of calls that reach the host app. Data calls
 * answer directly or send a result through the window's UniJSCallback. Window calls build a small
 * Runnable (Toggle, UpdateFrame, SetDragType, SetFocusable) and post it to the host Activity's UI
 * thread, where WebFloatModule does the work. Each overload without an id passes null. For
 * show/hide, null means this bridge's own window; elsewhere the id is left out. A true result only
 * means the runnable was posted: exceptions thrown later inside it happen on the UI thread and
 * never reach these try/catch blocks.
 */
package cn.cylatra.floatweb.webapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import cn.cylatra.floatweb.WebFloatModule;
import cn.cylatra.floatweb.plugindata.ResultJsonObject;
import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** JSAPI 给嵌套的网站使用 */
public class NativeBridge {
  WebFloatModule webFloatModule;
  SuspendedWindowData windowData;
  /**
   * Snapshot of the open data taken at construction; getData reads windowData again instead.
   */
  JSONObject data;
  /**
   * Receives every success and failure result from the bridge; invokeAndKeepAlive keeps it usable
   * for later results.
   */
  UniJSCallback callback;
  Context context;
  Activity activity;

  /**
   * The SDK instance's context is cast to Activity for runOnUiThread, so building the bridge fails
   * with ClassCastException if it is not one.
   */
  public NativeBridge(SuspendedWindowData windowData, WebFloatModule webFloatModule) {
    this.webFloatModule = webFloatModule;
    this.windowData = windowData;
    this.data = windowData.getData();
    this.callback = windowData.getCallback();
    this.context = webFloatModule.mUniSDKInstance.getContext();
    this.activity = (Activity) webFloatModule.mUniSDKInstance.getContext();
  }

  /**
   * 获取通过 open 传入的data字段
   *
   * @return String
   */
  @JavascriptInterface
  public String getData() {
    // Serialises the current data object to JSON text for the page, for example {"a":1}.
    return this.windowData.getData().toJSONString();
  }

  /**
   * callback 返回单个值给app
   *
   * @param key
   * @param value
   */
  @JavascriptInterface
  public boolean callback(String key, String value) {
    // For example, callback("k","v") sends {"k":"v"} as a success tagged "callback"; if anything
    // throws, the message goes back as a failure through the same callback and false is returned.
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put(key, value);
      this.callback.invokeAndKeepAlive(
          new ResultJsonObject().returnSuccess(jsonObject, "callback"));
      return true;
    } catch (Exception e) {
      this.callback.invokeAndKeepAlive(new ResultJsonObject().returnFailed(e.getMessage()));
      return false;
    }
  }

  /**
   * 启动TabApp，使用该方式的前提该app已离线打包到apk集成中
   *
   * @return 返回是否执行成功
   */
  @JavascriptInterface
  public boolean goApp() {
    try {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      // Starts io.dcloud.PandoraEntry inside this same package by class name, so the call only
      // works when that activity is packaged in the APK; otherwise startActivity throws and the
      // failure is reported.
      intent.setClassName(this.context.getPackageName(), "io.dcloud.PandoraEntry");
      intent.putExtra("action", "goApp");
      this.context.startActivity(intent);
      return true;
    } catch (Exception e) {
      this.callback.invokeAndKeepAlive(new ResultJsonObject().returnFailed(e.getMessage()));
      return false;
    }
  }

  /** 隐藏悬浮窗 */
  @JavascriptInterface
  public boolean hide() {
    // null selects the window this bridge was built for.
    return this.hide(null);
  }

  /**
   * 隐藏悬浮窗 (重载 多传入一个 id)
   *
   * @param id 获取悬浮窗的id
   */
  @JavascriptInterface
  public boolean hide(String id) {
    // This method has no try/catch, so an exception from getWindowData goes back to the script
    // caller rather than to the callback.
    if (id == null) {
      this.activity.runOnUiThread(new Toggle(this.windowData, false));
      return true;
    } else {
      SuspendedWindowData windowData = this.webFloatModule.getWindowData(id);
      this.activity.runOnUiThread(new Toggle(windowData, false));
      return true;
    }
  }

  /** 显示悬浮窗 */
  @JavascriptInterface
  public boolean show() {
    return this.show(null);
  }

  /**
   * 显示悬浮窗 (重载 传入一个 id 来获取特定的悬浮窗)
   *
   * @param id 悬浮窗的id
   */
  @JavascriptInterface
  public boolean show(String id) {
    try {
      if (id == null) {
        this.activity.runOnUiThread(new Toggle(this.windowData, true));
      } else {
        SuspendedWindowData windowData = this.webFloatModule.getWindowData(id);
        this.activity.runOnUiThread(new Toggle(windowData, true));
      }
      // true means the Toggle was queued, not that the window changed.
      return true;
    } catch (Exception e) {
      this.callback.invokeAndKeepAlive(new ResultJsonObject().returnFailed(e.getMessage()));
      return false;
    }
  }

  /**
   * 调整悬浮窗的高度和宽度
   *
   * @param width 宽度
   * @param height 高度
   */
  @JavascriptInterface
  public boolean resize(int width, int height) {
    return this.resize(width, height, null);
  }

  /**
   * 调整悬浮窗的高度和宽度 (重载 多传入一个 id)
   *
   * @param width 宽度
   * @param height 高度
   * @param id 悬浮窗的id
   */
  @JavascriptInterface
  public boolean resize(int width, int height, String id) {
    try {
      // Builds for example {"width":300,"height":200,"id":"w1"}; without an id the key is absent
      // rather than null.
      JSONObject params = new JSONObject();
      params.put("width", width);
      params.put("height", height);
      if (id != null) {
        params.put("id", id);
      }
      this.activity.runOnUiThread(new UpdateFrame(params));
      return true;
    } catch (Exception e) {
      // Failures here carry code -1, unlike show and callback, which pass only the message.
      this.callback.invokeAndKeepAlive(new ResultJsonObject().returnFailed(-1, e.getMessage()));
      return false;
    }
  }

  /**
   * 处理悬浮窗要移动的坐标并且设置位置
   *
   * @param x 要更新的 x 坐标
   * @param y 要更新的 y 坐标
   */
  @JavascriptInterface
  public boolean setPosition(int x, int y) {
    return this.setPosition(x, y, null);
  }

  /**
   * 处理悬浮窗要移动的坐标并且设置位置 (重载 多传入一个 id)
   *
   * @param x 要更新的 x 坐标
   * @param y 要更新的 y 坐标
   * @param id 悬浮窗的id
   */
  @JavascriptInterface
  public boolean setPosition(int x, int y, String id) {
    try {
      /* 处理悬浮窗要移动的坐标并且设置一下位置 */
      JSONObject params = new JSONObject();
      // Same shape as resize but with x and y keys, so updateFrame gets position keys and no size
      // keys.
      params.put("x", x);
      params.put("y", y);
      if (id != null) {
        params.put("id", id);
      }
      this.activity.runOnUiThread(new UpdateFrame(params));
      return true;
    } catch (Exception e) {
      this.callback.invokeAndKeepAlive(new ResultJsonObject().returnFailed(-1, e.getMessage()));
      return false;
    }
  }

  /**
   * 更改拖动的类型
   *
   * @param drag_type 拖动类型
   */
  @JavascriptInterface
  public boolean setDragType(int drag_type) {
    return this.setDragType(drag_type, null);
  }

  /**
   * 更改拖动的类型 (重载 多传入一个 id)
   *
   * @param drag_type 拖动类型
   * @param id 悬浮窗的id
   */
  @JavascriptInterface
  public boolean setDragType(int drag_type, String id) {
    try {
      // drag_type is passed on unchecked; WebFloatModule.setDragType decides what each value
      // means.
      this.activity.runOnUiThread(new SetDragType(drag_type, id));
      return true;
    } catch (Exception e) {
      this.callback.invokeAndKeepAlive(new ResultJsonObject().returnFailed(-1, e.getMessage()));
      return false;
    }
  }

  /**
   * 设置悬浮窗的焦点,请注意,如果设置为false,触摸webview窗体,将不能聚集焦点,无法输入键盘
   *
   * @param is_allow 是否允许聚焦焦点
   */
  @JavascriptInterface
  public boolean setFocusable(boolean is_allow) {
    return this.setFocusable(is_allow, null);
  }

  /**
   * 设置悬浮窗的焦点,请注意,如果设置为false,触摸webview窗体,将不能聚集焦点,无法输入键盘 (重载 多传入一个 id)
   *
   * @param is_allow 是否允许聚焦焦点
   * @param id 悬浮窗的id
   */
  @JavascriptInterface
  public boolean setFocusable(boolean is_allow, String id) {
    try {
      this.activity.runOnUiThread(new SetFocusable(this.activity, is_allow, id));
      return true;
    } catch (Exception e) {
      this.callback.invokeAndKeepAlive(new ResultJsonObject().returnFailed(-1, e.getMessage()));
      return false;
    }
  }

  /**
   * run is already on the UI thread when it posts the inner runnable, so runOnUiThread executes
   * that runnable at once rather than queuing it.
   */
  class SetFocusable implements Runnable {
    private final Activity activity;
    private final Boolean isAllow;
    private final String id;

    SetFocusable(Activity activity, boolean is_allow, String id) {
      this.activity = activity;
      this.isAllow = is_allow;
      this.id = id;
    }

    @Override
    public void run() {
      activity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              try {
                webFloatModule.setFocusable(isAllow, id);
              } catch (Exception e) {
                // Only the message survives the rethrow, and it is thrown on the UI thread, where
                // the bridge method that posted it cannot catch it.
                throw new IllegalArgumentException("Error setting focusable: " + e.getMessage());
              }
            }
          });
    }
  }

  /**
   * Carries the JSON built by resize or setPosition to webFloatModule.updateFrame on the UI
   * thread.
   */
  class UpdateFrame implements Runnable {
    final JSONObject params;

    UpdateFrame(JSONObject params) {
      this.params = params;
    }

    @Override
    public void run() {
      try {
        webFloatModule.updateFrame(this.params);
      } catch (Exception e) {
        // The original exception type and stack are dropped; only its message is kept in the new
        // exception.
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }

  /**
   * Passes one window's data and the wanted visibility to webFloatModule.toggle; the data may
   * belong to a different window when it was looked up by id.
   */
  class Toggle implements Runnable {
    final SuspendedWindowData suspendedWindowData;
    final Boolean visible;

    Toggle(SuspendedWindowData suspendedWindowData, Boolean visible) {
      this.suspendedWindowData = suspendedWindowData;
      this.visible = visible;
    }

    @Override
    public void run() {
      try {
        webFloatModule.toggle(this.suspendedWindowData, this.visible);
      } catch (Exception e) {
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }

  /**
   * Hands a drag type and optional window id to webFloatModule.setDragType on the UI thread,
   * rethrowing any failure as IllegalArgumentException.
   */
  class SetDragType implements Runnable {
    final int type;
    final String id;

    SetDragType(int drag_type, String id) {
      this.type = drag_type;
      this.id = id;
    }

    @Override
    public void run() {
      try {
        webFloatModule.setDragType(this.type, this.id);
      } catch (Exception e) {
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }
}
