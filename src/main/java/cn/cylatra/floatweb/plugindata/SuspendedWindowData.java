/*
 * Describes one floating window: its web content strings, a data object, the script callback, the
 * settings the views read for dragType and toolbar, the Android view with its window layout
 * params, and whether it is currently added to the window manager. The accessibility service's
 * show and hide methods read the view and params here and flip the visible flag. The drag views
 * keep the same params object and change its x and y directly, so positions persist here between
 * shows.
 */
package cn.cylatra.floatweb.plugindata;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class SuspendedWindowData {
    private String html = "";
    private String css = "";
    private String javaScript = "";
    private JSONObject data = new JSONObject();
    private UniJSCallback callback;
    private JSONObject settings = new JSONObject();
    private ViewGroup view;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Kept in step only by showCustomOverlay and hideCustomOverlay; adding or removing the view
     * elsewhere leaves it stale.
     */
    private boolean isVisible;

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getCss() {
        return css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public String getJavaScript() {
        return javaScript;
    }

    public void setJavaScript(String javaScript) {
        this.javaScript = javaScript;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public UniJSCallback getCallback() {
        return callback;
    }

    public void setCallback(UniJSCallback callback) {
        this.callback = callback;
    }

    public JSONObject getSettings() {
        return settings;
    }

    /**
     * Keys from the argument are merged into the existing settings, overwriting those present in
     * both and keeping the rest; the argument is taken as is only when the current settings are
     * null. For example, existing {dragType:3} merged with {toolbar:true} holds both keys.
     */
    public void setSettings(JSONObject settings) {
        if (this.settings == null) {
            this.settings = settings;
            return;
        }
        Set<String> keys = settings.keySet();
        for (String key : keys) {
            this.settings.put(key, settings.get(key));
        }
    }

    public ViewGroup getView() {
        return view;
    }

    public void setView(ViewGroup view) {
        this.view = view;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * The same object is later handed to the window manager and changed by dragging, so setting it
     * here shares it rather than copying it.
     */
    public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }
}
