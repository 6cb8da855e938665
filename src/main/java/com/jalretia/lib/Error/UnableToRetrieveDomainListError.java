/*
 * Error raised when the domain list cannot be retrieved; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToRetrieveDomainListError extends ZxError {
   public UnableToRetrieveDomainListError() {
      super(ErrorCodes.UNABLE_TO_RETRIEVE_DOMAIN_LIST);
   }
}
