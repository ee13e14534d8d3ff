/*
 * Hands the HTML, CSS and JavaScript text held in a SuspendedWindowData to page script through
 * WebView JavaScript interface methods, reading the data object again on every call; the
 * WebFloatModule argument is not kept.
 */
package cn.cylatra.floatweb.webapi;

import android.webkit.JavascriptInterface;

import cn.cylatra.floatweb.WebFloatModule;
import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

public class Generator {
  private SuspendedWindowData windowData;

  public Generator(SuspendedWindowData windowData, WebFloatModule webFloatModule) {
    this.windowData = windowData;
  }

  @JavascriptInterface
  public String getHtmlCode() {
    return windowData.getHtml();
  }

  @JavascriptInterface
  public String getCssCode() {
    return windowData.getCss();
  }

  @JavascriptInterface
  public String getJavaScriptCode() {
    return windowData.getJavaScript();
  }
}
