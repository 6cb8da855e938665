/*
 * Error with no arguments that carries only the SERVER_NOT_RUNNING code.
 */
package com.jalretia.lib.Error;

public class ServerNotRunningError extends ZxError
{
  public ServerNotRunningError()
  {
    super( ErrorCodes.SERVER_NOT_RUNNING );
  }
}
