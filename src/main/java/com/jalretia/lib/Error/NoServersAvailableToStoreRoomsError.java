/*
 * ZxError raised when no server is available to store rooms, with no details.
 */
package com.jalretia.lib.Error;

public class NoServersAvailableToStoreRoomsError extends ZxError
{
  public NoServersAvailableToStoreRoomsError()
  {
    super(ErrorCodes.NO_SERVERS_TO_STORE_ROOMS);
  }
}
