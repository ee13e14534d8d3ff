// Stand-in for the uni-app runtime's (DCloud) callback into the app's script.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invoke(Object data);

  void invokeAndKeepAlive(Object data);
}
