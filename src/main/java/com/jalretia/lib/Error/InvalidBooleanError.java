/*
 * Error carrying the invalid-boolean code, with no details attached.
 */
package com.jalretia.lib.Error;

public class InvalidBooleanError extends ZxError {

  public InvalidBooleanError() {
    super( ErrorCodes.INVALID_BOOLEAN );
  }
}
