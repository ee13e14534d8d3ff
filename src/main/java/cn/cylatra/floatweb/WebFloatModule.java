/*
 * Manages floating overlay windows, each a WebView (with an optional toolbar on top) shown above
 * other apps and controlled from script through the annotated methods. Each window lives in
 * suspendedWindowList under its id. create stores options, and createOverlayWindow builds the view
 * tree and WindowManager layout params but leaves the window hidden and detached. toggle attaches
 * it on first show, and later calls only fade it in or out. update dispatches to resize,
 * setPosition and setDragType, then changes the content; script injection goes evalJS → exeFunc →
 * changeURL, which loads a javascript: URL. Overlay permission is requested with applyPermission
 * and answered in onActivityResult under request code 11111.
 */
package cn.cylatra.floatweb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.cylatra.floatweb.layout.CustomLinearLayout;
import cn.cylatra.floatweb.layout.CustomWebView;
import cn.cylatra.floatweb.layout.StatusBarView;
import cn.cylatra.floatweb.plugindata.ResultJsonObject;
import cn.cylatra.floatweb.plugindata.SuspendedWindowData;
import cn.cylatra.floatweb.utils.DisplayUtil;
import cn.cylatra.floatweb.utils.Tools;
import cn.cylatra.floatweb.webapi.Generator;
import cn.cylatra.floatweb.webapi.MapNavigation;
import cn.cylatra.floatweb.webapi.NativeBridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The windowManager field, the screen size and the window map are shared by all windows this
 * module instance creates.
 */
public class WebFloatModule extends UniModule {
    /**
     * Set lazily in createOverlayWindow; every method that uses it first fetches a window through
     * getWindowData, and a window only exists after create has run, so it is set by then.
     */
    private WindowManager windowManager;
    /**
     * Keys are the ids passed to create (or DEFAULT_ID); destroy is the only method that removes
     * an entry.
     */
    private final Map<String, SuspendedWindowData> suspendedWindowList = new HashMap<String, SuspendedWindowData>();
    /**
     * Fallback id; getId uses it for both null and empty ids, while destroy and the options-based
     * methods substitute it only when the id is null or the key is absent.
     */
    public String DEFAULT_ID = "window";

    /**
     * Screen size in pixels, refreshed on every createOverlayWindow call and used only there to
     * bound the initial x and y.
     */
    int screen_width, screen_height;

    /**
     * Maps null or "" to DEFAULT_ID, so show(null) and show("") both address the "window" entry.
     */
    public String getId(String id){
        if(id == null || id.equals("")){
            return DEFAULT_ID;
        }else{
            return id;
        }
    }

    /**
     * One shared builder for the success and failure payloads passed to every callback in this
     * module.
     */
    public ResultJsonObject resJson = new ResultJsonObject();

    /**
     * Only the callbacks from the most recent applyPermission call are kept, so onActivityResult
     * answers that call; an earlier pending request's callbacks are overwritten.
     */
    private UniJSCallback successCallback;
    private UniJSCallback failCallback;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("WebFloatModule", "onActivityResult: ");
        // 11111 must match the request code passed to startActivityForResult in applyPermission;
        // any other result is ignored here.
        if (requestCode == 11111) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(mWXSDKInstance.getContext())) {
                if(successCallback != null) {
                    // Invoked with a null payload, unlike the JSON payloads that applyPermission
                    // sends.
                    successCallback.invoke(null);
                }
            } else {
                if(failCallback != null) {
                    failCallback.invoke(null);
                }
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean applyPermission(UniJSCallback successCallback, UniJSCallback failCallback) {
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        boolean result = true;
        Context mContext = mUniSDKInstance.getContext();
        Activity activity = (Activity) mContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.canDrawOverlays(activity);
        }
        // On M and above, this branch runs only when the overlay grant is missing.
        if (!result) {
            // 若未授权则请求权限
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // 结果在onActivityResult中处理
            activity.startActivityForResult(intent, 11111);
            if(failCallback != null) {
                failCallback.invoke(resJson.returnFailed("打开悬浮窗权限请求"));
            }
        } else {
            if(successCallback != null) {
                successCallback.invoke(resJson.returnSuccess("已取得权限"));
            }
        }
        // Re-reads the grant instead of returning result, although the settings screen has only
        // been launched at this point and has not yet returned.
        return (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || Settings.canDrawOverlays(activity));
    }

    @UniJSMethod(uiThread = false)
    public boolean canDrawOverlays(){
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.canDrawOverlays(mUniSDKInstance.getContext());
        }
        return result;
    }

    /**
     * 创建悬浮窗
     * @param options
     * @param callback
     */
    @UniJSMethod
    public void create(JSONObject options, UniJSCallback callback){
        Context mContext = mUniSDKInstance.getContext();
        if(options == null){
            options = new JSONObject();
        }
        // A repeated id replaces the map entry for that id.
        String id = options.containsKey("id") ? options.getString("id") : DEFAULT_ID;
        String html = options.containsKey("html") ? options.getString("html") : "";
        String css = options.containsKey("css") ? options.getString("css") : "";
        String javaScript = options.containsKey("javaScript") ? options.getString("javaScript") : "";
        JSONObject data = options.containsKey("data") ? options.getJSONObject("data") : new JSONObject();
        JSONObject settings = new JSONObject();
        settings.put("x", options.containsKey("x") ? options.getInteger("x") : 0 );
        settings.put("y", options.containsKey("y") ? options.getInteger("y") : 500 );
        String url = options.containsKey("url") ? options.getString("url") : "file:///android_asset/index.html";
        boolean isUrl = Tools.isUrl(url);
        // A url rejected by Tools.isUrl ends the call before anything is registered.
        if(isUrl){
            settings.put("url", url);
        }else {
            callback.invoke(resJson.returnFailed("url Unable to find file path!"));
            return;
        }
        // Width and height go through DisplayUtil.pxToDp here, and resize applies the same
        // conversion, so values stored by both paths use the same unit.
        settings.put("width", DisplayUtil.pxToDp(mContext, options.containsKey("width") ?  options.getInteger("width") : 50) );
        settings.put("height", DisplayUtil.pxToDp(mContext, options.containsKey("height") ? options.getInteger("height") : 50 ));
        settings.put("toolbar", options.containsKey("toolbar") ?  options.getBoolean("toolbar") : false );
        settings.put("dragType", options.containsKey("dragType") ?  options.getInteger("dragType") : 2 );
        settings.put("transparent", options.containsKey("transparent") ?  options.getBoolean("transparent") : true );
        settings.put("debug", options.containsKey("debug") ?  options.getBoolean("debug") : false );
        try {
            // Registered before the view is built so that getWindowData below can fetch the new
            // entry.
            suspendedWindowList.put(id, new SuspendedWindowData());

            SuspendedWindowData windowData = getWindowData(id);
            windowData.setHtml(html);
            windowData.setCss(css);
            windowData.setJavaScript(javaScript);
            windowData.setData(data);
            if (callback != null) windowData.setCallback(callback);
            windowData.setSettings(settings);

            // Builds the view and layout params only; the window stays detached and invisible
            // until show or toggle is called.
            createOverlayWindow(windowData);
            JSONObject resultJson = new JSONObject();
            resultJson.put("id", id);
            // invokeAndKeepAlive keeps this callback usable for the later "update" and "close"
            // events.
            callback.invokeAndKeepAlive(resJson.returnSuccess(resultJson,"创建成功"));
        } catch (Exception e) {
            if(callback != null){
                callback.invoke(resJson.returnFailed(e.getMessage()));
            }
        }
    }

    /**
     * 显示悬浮窗
     * @param id
     */
    @UniJSMethod
    public void show(String id){
        String windowId = getId(id);
        SuspendedWindowData windowData = getWindowData(windowId);
        if(windowData == null){
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        if(windowData.isVisible()){
            return;
        }
        toggle(windowId, true);
    }

    /**
     * 隐藏悬浮窗
     * @param id
     */
    @UniJSMethod
    public void hide(String id){
        String windowId = getId(id);
        SuspendedWindowData windowData = getWindowData(windowId);
        if(windowData == null){
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        if(!windowData.isVisible()){
            return;
        }
        toggle(windowId, false);
    }

    /**
     * 切换悬浮窗显示状态
     * @param id
     * @param visible
     */
    @UniJSMethod
    public void toggle(String id, Boolean visible){
        SuspendedWindowData windowData = getWindowData(getId(id));
        if(windowData == null){
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        toggle(windowData, visible);
    }

    /**
     * 切换悬浮窗显示状态的实现
     * @param windowData
     * @param visible
     */
    public void toggle(SuspendedWindowData windowData, Boolean visible){
        boolean isVisible = visible != null ? visible : !windowData.isVisible();
        final View view = windowData.getView();
        WindowManager.LayoutParams layoutParams = windowData.getLayoutParams();
        // The flag is updated before the animation starts, so isVisible reports the requested
        // state even while the fade is running.
        windowData.setVisible(isVisible);
        if(isVisible){
            // The parent is null before the first show and after the toolbar close button has
            // removed the view.
            if(view.getParent() == null){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    view.setAlpha(0f);
                }
                windowManager.addView(view, layoutParams);
            }
            view.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // setListener(null) clears the GONE listener left on this view's animator by an
                // earlier hide, so this fade-in does not end by hiding the view.
                view.animate().alpha(1f).setDuration(300).setListener(null);
            }

        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                view.animate().alpha(0f).setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    /**
     * 销毁悬浮窗
     * @param callback
     * @param id
     */
    @UniJSMethod
    public void destroy(UniJSCallback callback, String id){
        id = id == null ? DEFAULT_ID : id;
        try {
            SuspendedWindowData windowData = getWindowData(id);
            if(windowData == null){
                throw new IllegalArgumentException("悬浮窗不存在");
            }
            final ViewGroup view = windowData.getView();
            if(view.getParent() != null){
                windowManager.removeView(view);
            }
            ((WebView) view.getChildAt(view.getChildAt(0) instanceof WebView ? 0 : 1)).destroy();
            suspendedWindowList.remove(id);
            if(callback != null){
                callback.invoke(resJson.returnSuccess());
            }
        } catch (Exception e) {
            if(callback != null){
                callback.invoke(resJson.returnFailed(e.getMessage()));
            }
        }
    }

    /**
     * 更新窗口内容
     * @param options
     * @param callback
     */
    @UniJSMethod
    public void update(JSONObject options, UniJSCallback callback){
        String id = options.containsKey("id") ? options.getString("id") : DEFAULT_ID;
        try {
            if(options.containsKey("width") || options.containsKey("height")){
                // resize and setPosition read the id from options themselves, so they address the
                // same window as this call.
                resize(options);
            }
            if(options.containsKey("x") || options.containsKey("y")){
                setPosition(options);
            }
            if(options.containsKey("dragType")){
                setDragType(options.getInteger("dragType"), id);
            }
            SuspendedWindowData windowData = getWindowData(id);
            if(windowData == null){
                throw new IllegalArgumentException("悬浮窗不存在");
            }
            boolean reload = false;

            if(options.containsKey("html")){
                windowData.setHtml(options.getString("html"));
                reload = true;
            }
            if(options.containsKey("css")){
                windowData.setCss(options.getString("css"));
                reload = true;
            }
            if(options.containsKey("javaScript")){
                windowData.setJavaScript(options.getString("javaScript"));
                reload = true;
            }
            if(options.containsKey("data")){
                JSONObject data = options.getJSONObject("data");
                windowData.setData(data);

                // The data is serialized to JSON text and then encoded again as a quoted string
                // literal so it can be embedded in the script; assigning window.receiveUpdateData
                // fires the setter that the page installs through the injected getData.
                evalJS("window.receiveUpdateData = JSON.stringify("+JSON.toJSONString(data.toJSONString())+");", id);
                // 数据通过脚本推送，无需重载
                reload = false;
            }
            if(options.containsKey("url")){
                String url = options.getString("url");
                if(!Tools.isUrl(url)){
                    throw new RuntimeException("url Unable to find file path!");
                }
                // A url change wins over a reload; the new page load runs onPageFinished, which
                // injects the stored html, css and javaScript again.
                changeURL(url,id);
            }else{
                if(reload){
                    reload(id);
                }
            }
            callback.invoke(resJson.returnSuccess("success"));
            // Notifies the callback kept from create, so the creator sees every update.
            if (windowData.getCallback() != null) {
                windowData.getCallback().invokeAndKeepAlive(resJson.returnSuccess(options, "update"));
            }
        } catch (Exception e) {
            callback.invoke(resJson.returnFailed(e.getMessage()));
        }
    }

    /**
     * 调整悬浮窗大小
     * @param options
     */
    @UniJSMethod
    public void resize(JSONObject options){
        String id = options.containsKey("id") ? options.getString("id") : DEFAULT_ID;
        SuspendedWindowData windowData = getWindowData(id);
        ViewGroup windowView = windowData.getView();
        WebView webView;
        if(windowView.getChildAt(0) instanceof WebView){
            webView = (WebView) windowView.getChildAt(0);
        }else{
            webView = (WebView) windowView.getChildAt(1);
        }
        // The child selection rule from destroy picks the WebView here.
        if(webView == null){
            UniLogUtils.e("WebFloatModule","请初始化弹窗");
            throw new IllegalArgumentException("请初始化弹窗");
        }
        ViewGroup.LayoutParams webViewParams = webView.getLayoutParams();
        WindowManager.LayoutParams params = windowData.getLayoutParams();

        Context mContext = mUniSDKInstance.getContext();
        if(options.containsKey("width")){
            params.width = webViewParams.width = DisplayUtil.pxToDp(mContext, options.getInteger("width"));
        }
        if(options.containsKey("height")){
            params.height = webViewParams.height = DisplayUtil.pxToDp(mContext, options.getInteger("height"));
        }
        if(options.containsKey("width") || options.containsKey("height")){
            // updateViewLayout is skipped for a detached view.
            if(windowData.getView().getParent() != null) windowManager.updateViewLayout(windowData.getView(), params);
            webView.setLayoutParams(webViewParams);
        }

    }

    /**
     * 设置坐标位置
     * @param options
     */
    @UniJSMethod
    public void setPosition(JSONObject options){
        String id = options.containsKey("id") ? options.getString("id") : DEFAULT_ID;
        SuspendedWindowData windowData = getWindowData(id);
        if(windowData == null){
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        WindowManager.LayoutParams params = windowData.getLayoutParams();
        if(options.containsKey("x")){
            params.x = options.getInteger("x");
        }
        if(options.containsKey("y")){
            params.y = options.getInteger("y");
        }
        // The layout is pushed only when a coordinate changed and the view is attached; otherwise
        // the new values apply at the next show.
        if((options.containsKey("x") || options.containsKey("y")) && windowData.getView().getParent() != null){
            windowManager.updateViewLayout(windowData.getView(), params);
        }
    }

    /**
     * 更新窗口大小和位置
     * @param options
     */
    @UniJSMethod
    public void updateFrame(JSONObject options){
        resize(options);
        setPosition(options);
    }

    /**
     * 设置拖动
     * @param dragType
     * @param id
     */
    @UniJSMethod
    public void setDragType(int dragType, String id){
        String windowId = getId(id);
        SuspendedWindowData windowData = getWindowData(windowId);
        if(windowData == null){
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        JSONObject settings = new JSONObject();
        settings.put("dragType", dragType);
        windowData.setSettings(settings);
    }

    /**
     * 设置窗口可聚焦,这将失去其他窗口的输入能力（如输入框）
     * @param b
     * @param id
     */
    @UniJSMethod
    public void setFocusable(Boolean b, String id){
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("setFocusable must be called on the main thread");
        }
        SuspendedWindowData windowData = getWindowData(getId(id));
        if(windowData == null){
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        if (!windowData.isVisible()) {
            throw new IllegalArgumentException("View is not attached to window manager, skipping update");
        }
        WindowManager.LayoutParams params = windowData.getLayoutParams();
        if(b != null){
            params.flags = b ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ;
        }else{
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // isAttachedToWindow exists only from KitKat; before that, the update is attempted
            // without the check.
            if (windowData.getView().isAttachedToWindow()) {
                windowManager.updateViewLayout(windowData.getView(), params);
            } else {
                throw new IllegalArgumentException("View is not attached to window manager, skipping update");
            }
        }else{
            windowManager.updateViewLayout(windowData.getView(), params);
        }
    }

    /**
     * 改变窗口链接
     * @param url
     * @param id
     */
    @UniJSMethod
    public void changeURL(String url, String id){
        SuspendedWindowData windowData = getWindowData(getId(id));
        ViewGroup windowView = windowData.getView();
        WebView webView;
        if(windowView.getChildAt(0) instanceof WebView){
            webView = (WebView) windowView.getChildAt(0);
        }else{
            webView = (WebView) windowView.getChildAt(1);
        }
        if(webView == null){
            UniLogUtils.e("WebFloatModule","请初始化弹窗");
            throw new IllegalArgumentException("请初始化弹窗");
        }
        webView.loadUrl(url);
    }

    /**
     * 重载窗口
     * @param id
     */
    @UniJSMethod
    public void reload(String id){
        SuspendedWindowData windowData = getWindowData(getId(id));
        ViewGroup windowView = windowData.getView();
        WebView webView;
        if(windowView.getChildAt(0) instanceof WebView){
            webView = (WebView) windowView.getChildAt(0);
        }else{
            webView = (WebView) windowView.getChildAt(1);
        }
        if(webView == null){
            UniLogUtils.e("WebFloatModule","请初始化弹窗");
            throw new IllegalArgumentException("请初始化弹窗");
        }
        webView.reload();
    }

    /**
     * 执行方法
     * @param func
     * @param id
     */
    @UniJSMethod
    public void exeFunc(String func, String id){
        String url = "javascript:"+func;
        changeURL(url, id);
    }

    /**
     * 执行js函数
     * @param func
     * @param id
     */
    @UniJSMethod
    public void evalJS(String func, String id){
        String windowId = getId(id);
        String url = "(function() { "+func+" })()";
        exeFunc(url, windowId);
    }

    /**
     * 前往权限设置界面
     */
    @UniJSMethod
    public void goToPermissionSetting(){
        Context mContext = mUniSDKInstance.getContext();
        DisplayUtil.goToPermissionSetting(mContext);
    }

    /**
     * 获取窗口数据
     * @param id
     * @return
     */
    public SuspendedWindowData getWindowData(String id){
        SuspendedWindowData windowData = suspendedWindowList.get(id);
        if(windowData == null){
            Log.d("WebFloatModule", "getWindowData: "+suspendedWindowList);
            UniLogUtils.e("WebFloatModule", "悬浮窗不存在");
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        return windowData;
    }

    /**
     * 创建悬浮窗
     * @param windowData
     */
    private void createOverlayWindow(SuspendedWindowData windowData) {
        JSONObject settings = windowData.getSettings();
        Integer width = (Integer)settings.get("width");
        Integer height = (Integer)settings.get("height");
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_SYSTEM_ALERT.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width == null ? ViewGroup.LayoutParams.WRAP_CONTENT : width,
                height == null ? ViewGroup.LayoutParams.WRAP_CONTENT : height,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT
        );
        DisplayMetrics metrics = new DisplayMetrics();
        Context mContext = mUniSDKInstance.getContext();
        // The module context is cast to Activity to read the display metrics, so create also needs
        // an Activity context.
        Activity activity = (Activity) mContext;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screen_width = metrics.widthPixels;
        screen_height = metrics.heightPixels;
        if (windowManager == null)
            windowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
        final ViewGroup view = getView(windowData);
        Integer x = (Integer)windowData.getSettings().get("x");
        if(x != null){
            // The new view has not been laid out, so getLeft and getTop are 0 and the bounds are
            // the screen size; for example, x = 5000 on a 1080-pixel-wide screen becomes 1080, and
            // x = -30 becomes 0.
            params.x = Math.min(Math.max(x, 0), screen_width - view.getLeft());
        }
        Integer y = (Integer)windowData.getSettings().get("y");
        if(y != null){
            params.y = Math.min(Math.max(y, 0), screen_height - view.getTop());
        }
        // TOP|LEFT gravity makes x and y offsets from the top-left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        windowData.setView(view);
        windowData.setLayoutParams(params);
        windowData.setVisible(false);
    }

    /**
     * 创建窗口
     * @param windowData
     * @return
     */
    private ViewGroup getView(SuspendedWindowData windowData) {
        JSONObject settings = windowData.getSettings();
        String url = (String) settings.get("url");
        Integer width = (Integer) settings.get("width");
        Integer height = (Integer) settings.get("height");
        Boolean toolbar = (Boolean) settings.get("toolbar");
        Boolean debug = (Boolean) settings.get("debug");
        Boolean transparent = (Boolean) settings.get("transparent");

        // Both the layout and the WebView are custom subclasses that receive the window data.
        final LinearLayout rootView = new CustomLinearLayout(mUniSDKInstance.getContext(), windowData);
        rootView.setLayoutParams( new LinearLayout.LayoutParams(
                width == null ? LinearLayout.LayoutParams.MATCH_PARENT : width,
                height == null ? LinearLayout.LayoutParams.MATCH_PARENT : height
        ));

        rootView.setOrientation(LinearLayout.VERTICAL);

        final WebView webView = new CustomWebView(mWXSDKInstance.getContext(), windowData);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                width == null ? ViewGroup.LayoutParams.WRAP_CONTENT : width,
                height == null ? ViewGroup.LayoutParams.WRAP_CONTENT : height
        ));
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page injection and for the Generator, Android and MapData
        // interfaces to be usable.
        webSettings.setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE){
            webSettings.setAllowFileAccess(true);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
            webSettings.setDomStorageEnabled(true);
        }
        // The transparent option clears the WebView background so content behind the overlay shows
        // through.
        if(transparent != null && transparent){
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        if(url != null){
            webView.loadUrl(url);
            // onPageFinished fires after every load, including reload and changeURL, so the
            // helpers and the css, html and script are appended again each time.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The injected script defines putCallback, which forwards values to
                    // Android.callback as strings. It also defines getData, which installs a
                    // setter on window.receiveUpdateData. On window load it reads Android.getData,
                    // and it appends the style, html and script returned by the Generator
                    // interface. It is skipped below KitKat, where evaluateJavascript is
                    // unavailable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // 注入页面辅助函数，并插入自定义的 css、html 和 js
                        webView.evaluateJavascript("javascript:(function() { " +
                                "\nfunction putCallback(key, value) {\n" +
                                "\tlet valueStr = typeof value != 'string' ? JSON.stringify(value) : value;\n" +
                                "\tAndroid.callback(key, valueStr);\n" +
                                "}\n" +
                                "function getData(callback) { Object.defineProperty(window, 'receiveUpdateData', { set(value) { " +
                                    "callback && typeof callback == 'function' && callback(JSON.parse(value));" +
                                " } }); }\n" +
                                "window.onload = () => { window.receiveUpdateData = JSON.parse(Android.getData()); };\n" +
                                "Object.assign(window, {\n" +
                                "\tputCallback: putCallback,\n" +
                                "\tgetData: getData\n" +
                                "});\n" +
                                "const style = document.createElement('style');\n" +
                                "style.innerHTML = Generator.getCssCode();\n" +
                                "const head = document.querySelector('head');\n" +
                                "head.appendChild(style);\n" +
                                "const html = document.createElement('html');\n" +
                                "html.innerHTML = Generator.getHtmlCode();\n" +
                                "const body = document.querySelector('body');\n" +
                                "body.appendChild(html);\n" +
                                "const script = document.createElement('script');\n" +
                                "script.innerHTML = Generator.getJavaScriptCode();\n" +
                                "body.appendChild(script);\n" +
                                "})()", null);
                    }
                }
            });
        }
        // The names "Generator" and "Android" must match the objects the injected script calls.
        webView.addJavascriptInterface(new Generator(windowData, WebFloatModule.this), "Generator");

        webView.addJavascriptInterface(new NativeBridge(windowData, WebFloatModule.this), "Android");
        webView.addJavascriptInterface(new MapNavigation(mUniSDKInstance.getContext(), webView, rootView), "MapData");

        // setWebContentsDebuggingEnabled is static, so debug: true on one window enables debugging
        // for every WebView in the app.
        if(debug != null && debug){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        StatusBarView statusBarView = new StatusBarView(mUniSDKInstance.getContext(), windowData);
        // Removes the view from the window manager and marks the window hidden without destroying
        // it, so a later show calls addView again because the parent is then null; the create
        // callback receives "close".
        statusBarView.setCloseClick(new StatusBarView.CloseClick() {
            @Override
            public void click(View view) {
                windowManager.removeView(rootView);
                windowData.setVisible(false);
                if (windowData.getCallback() != null) {
                    windowData.getCallback().invokeAndKeepAlive(resJson.returnSuccess("close"));
                }
            }
        });
        // The toolbar is added before the WebView, which is why the WebView is found at child
        // index 1 when a toolbar exists.
        if(toolbar != null && toolbar){
            rootView.addView(statusBarView);
        }
        rootView.addView(webView);
        return rootView;
    }
}
