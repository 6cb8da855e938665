/*
 * Error raised when a filter cannot be removed; it carries no details.
 */
package com.jalretia.lib.Error;

public class UnableToRemoveFilterError extends ZxError {
   public UnableToRemoveFilterError() {
      super(ErrorCodes.UNABLE_TO_REMOVE_FILTER);
   }
}
