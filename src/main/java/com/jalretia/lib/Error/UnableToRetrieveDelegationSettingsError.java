/*
 * Error raised when delegation settings cannot be retrieved; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToRetrieveDelegationSettingsError extends ZxError {
   public UnableToRetrieveDelegationSettingsError() {
      super(ErrorCodes.UNABLE_TO_RETRIEVE_DELEGATION_SETTINGS);
   }
}
