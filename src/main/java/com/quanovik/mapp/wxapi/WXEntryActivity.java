/*
 * Adds no code of its own; all Weixin OAuth callback handling is inherited from its base activity.
 */
package com.quanovik.mapp.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
