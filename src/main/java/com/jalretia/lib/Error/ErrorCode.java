/*
 * Contract for error codes: each one supplies a code string and a message.
 */
package com.jalretia.lib.Error;

public interface ErrorCode {
  public abstract String getCodeString();
  public abstract String getMessage();
}
