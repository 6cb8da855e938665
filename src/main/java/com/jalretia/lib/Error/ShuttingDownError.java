/*
 * Unchecked exception that does not extend ZxError; it takes an optional message and has no error
 * code.
 */
package com.jalretia.lib.Error;

public class ShuttingDownError extends RuntimeException
{
  public ShuttingDownError()
  {}

  public ShuttingDownError( String msg )
  {
    super( msg );
  }
}
