/*
 * Error for a date with no state that records the requested date and the first available date. The
 * one-argument form records "no states available" in place of the latter.
 */
package com.tordara.jalretia.lib.Error;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;

public class UnableToFindStateInDateError extends ZxError {

  public UnableToFindStateInDateError(String dateString, String firstAvailableDate) {
    super(ErrorCodes.NO_STATE_IN_METADATA);
    setDetail("date", dateString);
    setDetail("first_date", firstAvailableDate);
  }

  public UnableToFindStateInDateError(String dateString) {
    this(dateString, "no states available");
  }

}
