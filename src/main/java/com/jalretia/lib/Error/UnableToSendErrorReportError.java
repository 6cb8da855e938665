/*
 * Error raised when an error report cannot be sent; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToSendErrorReportError extends ZxError {
   public UnableToSendErrorReportError(){
      super(ErrorCodes.UNABLE_TO_SEND_ERROR_REPORT);
   }
}
