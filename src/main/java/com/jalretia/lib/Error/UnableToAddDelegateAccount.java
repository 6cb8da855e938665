/*
 * Error with no arguments that carries only the UNABLE_TO_ADD_DELEGATE code.
 */
package com.jalretia.lib.Error;

public class UnableToAddDelegateAccount extends ZxError
{
  public UnableToAddDelegateAccount()
  {
    super(ErrorCodes.UNABLE_TO_ADD_DELEGATE);
  }
}
