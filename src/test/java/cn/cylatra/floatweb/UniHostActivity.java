package cn.cylatra.floatweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Does the uni-app runtime's part for the example and the tests: creates the module registered in
 * assets/dcloud_uniplugins.json, hands it one SDK instance with this activity's context, and forwards
 * this activity's results to it.
 */
public class UniHostActivity extends Activity {
  public UniModule module;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try (InputStream in = getAssets().open("dcloud_uniplugins.json")) {
      // Only the first plugin of the first nativePlugins entry is read. Any others are ignored.
      String name = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
          .getJSONArray("nativePlugins").getJSONObject(0)
          .getJSONArray("plugins").getJSONObject(0).getString("class");
      // The registered class needs a public no-argument constructor.
      module = (UniModule) Class.forName(name).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("cannot load the registered module", e);
    }
    // Both fields get the same instance, so code that reads either one sees this activity as its
    // context.
    module.mUniSDKInstance = module.mWXSDKInstance = new AbsSDKInstance(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this, the settings screen opened by applyPermission would never answer the module.
    module.onActivityResult(requestCode, resultCode, data);
  }
}
