/*
 * Error for a requested date that has no stored state; it records the requested date and the first
 * available date under "date" and "firstDate".
 */
package com.jalretia.lib.Error;

public class UnableToFindStateInDate extends ZxError {

   public UnableToFindStateInDate(String dateRequested, String firstDateAvailable){
      super(ErrorCodes.UNABLE_TO_FIND_STATE_IN_DATE);
      setDetail("date", dateRequested);
      setDetail("firstDate", firstDateAvailable);
   }
}
