/*
 * Checks that both callback activities in this package resolve from the manifest by explicit class
 * name and are exported so another app can open them. Each one must also be created, started and
 * resumed until its window is attached.
 */
package com.quanovik.mapp.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

  @Test
  public void weChatOpensBothFromTheManifest() {
    for (Class<? extends Activity> type : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
      Intent intent = new Intent().setClassName("com.quanovik.mapp", type.getName());
      // MATCH_ALL resolves the explicit intent without extra filtering, so a missing declaration
      // leaves nothing to read.
      ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
          .resolveActivity(intent, PackageManager.MATCH_ALL).activityInfo;
      assertTrue(info.exported);
      assertTrue(Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView().isAttachedToWindow());
    }
  }
}
