/*
 * Deprecated interface whose implementers only report their logger's name.
 */
package com.tordara.jalretia.lib.log;

@Deprecated
public interface ZELogger {
  String getLoggerName();
}
