/*
 * Error whose code comes entirely from the caller; it adds no details of its own.
 */
package com.jalretia.lib.Error;

public class SMimeNotEnabledError extends ZxError
{
  public SMimeNotEnabledError( ErrorCode err )
  {
    super( err );
  }
}
