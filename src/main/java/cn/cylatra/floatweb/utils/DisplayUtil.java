/*
 * Converts pixels to dp and opens the system settings screen where the user grants this app
 * permission to draw over other apps.
 */
package cn.cylatra.floatweb.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class DisplayUtil {
  public static int pxToDp(Context context, int px) {
    // Density is a float, so the division keeps fractions: 75 px at density 2.0 gives 37.5, which
    // rounds to 38.
    return Math.round(px / context.getResources().getDisplayMetrics().density);
  }

  public static void goToPermissionSetting(Context context) {
    // The package URI takes the user straight to this app's entry rather than the full app list.
    context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + context.getPackageName())));
  }
}
