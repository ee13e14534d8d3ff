// Stand-in for the WeChat payment SDK's callback activity (DCloud), a billing service not rebuilt here.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
