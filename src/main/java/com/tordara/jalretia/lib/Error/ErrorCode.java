/*
 * Contract for an error code: a code string paired with its message.
 */
package com.tordara.jalretia.lib.Error;

public interface ErrorCode {
  String getCodeString();

  String getMessage();
}
