/*
 * Lets page script place a solid magenta rectangle over a native view tree. setMapPosition stores
 * the requested rectangle in fields and then, on the UI thread, builds a new View of that size and
 * adds it to rootView, offset from the WebView's own x/y by the given coordinates. dpToPx is a
 * separate helper that converts density-independent units to pixels. setMapPosition uses the
 * values as pixels as they arrive.
 */
package cn.cylatra.floatweb.webapi;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MapNavigation {
  private static final String TAG = "MapNavigation";
  WebView webView;
  ViewGroup rootView;
  Context context;
  /**
   * Last rectangle requested from script; the UI runnable reads the final method parameters rather
   * than these fields.
   */
  int x, y, height, width;

  public MapNavigation(Context context, WebView webView, ViewGroup rootView) {
    this.webView = webView;
    this.rootView = rootView;
    this.context = context;
  }

  /**
   * Script calls this on a background thread, not the UI thread, so view work is posted to the UI
   * thread; the cast needs the WebView's context to be an Activity, or it throws
   * ClassCastException.
   */
  @JavascriptInterface
  public void setMapPosition(final int x, final int y, final int height, final int width) {
    this.x = x;
    this.y = y;
    this.height = height;
    this.width = width;

    // Gunakan Activity untuk menjalankan kode di UI thread
    ((Activity) webView.getContext())
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                int[] webViewLocation = new int[2];

                // Ambil posisi absolut WebView
                webView.getLocationOnScreen(webViewLocation);

                Log.d(TAG, "setMapPosition: webView.x=" + webView.getLeft());
                Log.d(TAG, "setMapPosition: webView.y=" + webView.getTop());

                // Buat View baru sebagai overlay
                View overlayView = new View(context);
                // Width and height are taken as raw pixels; dpToPx is not applied to them.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                overlayView.setLayoutParams(params);

                overlayView.setBackgroundColor(0xFFFF00FF); // Warna Magenta

                // Posisikan overlay relatif terhadap WebView
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                  // setX/setY need API 11, so on older devices the overlay keeps its layout
                  // position; otherwise a WebView at x=20 with x=30 puts the overlay at 50 in the
                  // WebView's parent coordinates.
                  overlayView.setX(webView.getX() + x);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                  overlayView.setY(webView.getY() + y);
                }

                // Every call adds another overlay, and earlier ones stay in rootView.
                rootView.addView(overlayView);

                // Untuk debug
                Log.d(TAG, "setMapPosition: x=" + x);
                Log.d(TAG, "setMapPosition: y=" + y);
                Log.d(TAG, "setMapPosition: height=" + height);
                Log.d(TAG, "setMapPosition: width=" + width);
              }
            });
  }

  // Konversi DP ke PX
  public static int dpToPx(Context context, int dp) {
    // Rounds dp times density, e.g. 10 dp at density 2.75 is 27.5, which rounds to 28 px.
    float density = context.getResources().getDisplayMetrics().density;
    return Math.round(dp * density);
  }
}
