/*
 * Account access error. A null account is stored as "[null]", while details are passed through
 * unchanged.
 */
package com.jalretia.lib.Error;

public class UnableToAccessAccountError extends ZxError
{
  public UnableToAccessAccountError( String account, String details)
  {
    super( ErrorCodes.UNABLE_TO_ACCESS_ACCOUNT );
    setDetail( "account", ((account == null) ? "[null]" : account));
    setDetail( "details", details);
  }
}
