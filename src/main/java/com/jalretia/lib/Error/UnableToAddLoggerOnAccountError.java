/*
 * Error that stores the account on which a logger could not be added under the "account" detail.
 */
package com.jalretia.lib.Error;

public class UnableToAddLoggerOnAccountError extends ZxError
{
  public UnableToAddLoggerOnAccountError(String account)
  {
    super( ErrorCodes.UNABLE_TO_ADD_LOGGER_TO_ACCOUNT );
    setDetail( "account", account );
  }
}
