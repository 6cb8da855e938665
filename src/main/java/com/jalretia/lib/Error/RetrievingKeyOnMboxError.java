/*
 * Account-configuration error that stores the key, the numeric mailbox id and the error text as
 * three details.
 */
package com.jalretia.lib.Error;

public class RetrievingKeyOnMboxError extends AccountConfigError
{
  public RetrievingKeyOnMboxError( String key, int mboxID, String error )
  {
    super( ErrorCodes.RIETRIEVING_KEY_FOR_MBOX_ERROR );
    setDetail( "key", key );
    setDetail("mboxID", mboxID);
    setDetail("error", error);
  }
}
