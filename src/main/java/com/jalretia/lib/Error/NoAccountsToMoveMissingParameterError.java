/*
 * ZxError raised when no accounts can be moved because parameters are missing.
 */
package com.jalretia.lib.Error;

public class NoAccountsToMoveMissingParameterError extends ZxError {

  public NoAccountsToMoveMissingParameterError()
  {
    super(ErrorCodes.NO_ACCOUNTS_TO_MOVE_BECAUSE_OF_MISSING_PARAMETERS);
  }
}
