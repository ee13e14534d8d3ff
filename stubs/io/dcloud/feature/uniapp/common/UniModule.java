// Stand-in for the uni-app runtime's (DCloud) module base class: the host sets both instance fields
// to the same SDK instance and forwards the activity's results to onActivityResult.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
  public AbsSDKInstance mUniSDKInstance;
  public AbsSDKInstance mWXSDKInstance;

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }
}
