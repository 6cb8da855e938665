package com.tordara.jalretia.lib;

import com.jalretia.lib.ZEUtils;

/**
 * The shared library's name for the helpers of ZEUtils that it uses; each call is handed on.
 */
public class Utils {
  public static String exceptionToString(Throwable exception) {
    return ZEUtils.exceptionToString(exception);
  }

  public static void closeQuietly(AutoCloseable... closeable) {
    ZEUtils.closeQuietly(closeable);
  }
}
