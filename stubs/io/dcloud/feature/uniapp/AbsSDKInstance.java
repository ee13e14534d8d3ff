// Stand-in for the uni-app runtime's (DCloud) SDK instance, which no registry serves: only what the plug-in calls.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {
  private final Context context;

  public AbsSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
