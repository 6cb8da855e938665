/*
 * ZxError for an unknown server, recording the given name as "server".
 */
package com.jalretia.lib.Error;

public class NoSuchServerError extends ZxError
{
  public NoSuchServerError(String server)
  {
    super(ErrorCodes.NO_SUCH_SERVER);
    setDetail("server", server);
  }
}
