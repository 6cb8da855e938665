/*
 * Error for a remote failure, given as two strings and stored under the "exception" and "error"
 * details.
 */
package com.jalretia.lib.Error;

public class RemoteExceptionError extends ZxError
{
  public RemoteExceptionError(String exception, String error)
  {
    super( ErrorCodes.REMOTE_EXCEPTION_ERROR );
    setDetail("exception", exception);
    setDetail("error", error);
  }
}
