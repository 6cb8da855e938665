/*
 * Error carrying the hour-out-of-range code, with no details attached.
 */
package com.jalretia.lib.Error;

public class HourOutOfRangeError extends ZxError {

  public HourOutOfRangeError() {
    super(ErrorCodes.HOUR_OUT_OF_RANGE);
  }


}
