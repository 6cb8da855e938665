/*
 * Shell server error that uses GENERIC_SHELL_SERVER_ERROR by default, or a code the caller
 * supplies.
 */
package com.jalretia.lib.Error;

public class ShellServerError extends ZxError
{
  public ShellServerError()
  {
    super( ErrorCodes.GENERIC_SHELL_SERVER_ERROR );
  }

  public ShellServerError( ErrorCode code )
  {
    super( code );
  }
}
