/*
 * Error raised when account rights cannot be retrieved; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToRetrieveAccountRightsError extends ZxError {
   public UnableToRetrieveAccountRightsError() {
      super(ErrorCodes.UNABLE_TO_RETRIEVE_ACCOUNT_RIGHTS);
   }
}
