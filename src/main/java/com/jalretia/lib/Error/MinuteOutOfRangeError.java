/*
 * ZxError raised with the MINUTE_OUT_OF_RANGE code, carrying no details.
 */
package com.jalretia.lib.Error;

public class MinuteOutOfRangeError extends ZxError {
  public MinuteOutOfRangeError() {
    super(ErrorCodes.MINUTE_OUT_OF_RANGE);
  }
}
