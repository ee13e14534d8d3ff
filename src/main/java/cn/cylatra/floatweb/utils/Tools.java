package cn.cylatra.floatweb.utils;

public class Tools {
  public static boolean isUrl(String url) {
    return url != null && !url.isEmpty() && url.matches("^(http://|https://|file://).+");
  }
}
