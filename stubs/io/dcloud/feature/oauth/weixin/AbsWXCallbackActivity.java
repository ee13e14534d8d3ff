// Stand-in for the WeChat sign-in SDK's callback activity (DCloud), a sign-in service not rebuilt here.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
