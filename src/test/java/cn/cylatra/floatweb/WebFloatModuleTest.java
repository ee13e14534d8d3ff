package cn.cylatra.floatweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFloatModuleTest {
  Activity activity;
  WebFloatModule module;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    module = new WebFloatModule();
    module.mUniSDKInstance = module.mWXSDKInstance = new AbsSDKInstance(activity);
  }

  @Test
  public void createAndShowPutsTheWindowOnTheWindowManager() {
    Answers answers = new Answers();
    module.create(JSON.parseObject("{id:'w1',x:30,y:40,width:200,height:300}"), answers);
    assertEquals(0, answers.last.getIntValue("code"));
    assertEquals("w1", answers.last.getJSONObject("data").getString("id"));
    assertTrue(answers.keptAlive);

    module.show("w1");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    View view = module.getWindowData("w1").getView();
    assertTrue(module.getWindowData("w1").isVisible());
    assertTrue(view.isAttachedToWindow());
    assertEquals(View.VISIBLE, view.getVisibility());
    assertEquals(1f, view.getAlpha(), 0f);
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
    assertEquals(30, params.x);
    assertEquals(40, params.y);
    assertEquals(200, params.width);
    assertEquals(300, params.height);
  }

  /** The app's callback as the uni-app runtime hands it to the module: keeps what it was given. */
  static class Answers implements UniJSCallback {
    JSONObject last;
    boolean keptAlive;

    @Override
    public void invoke(Object data) {
      last = (JSONObject) data;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
      invoke(data);
      keptAlive = true;
    }
  }
}
