/*
 * Connection-failure error with the CONNECTION_EXCEPTION code and no details, classed under
 * InvalidPacketError.
 */
package com.jalretia.lib.Error;

public class PAPIStreamConnectionError extends InvalidPacketError
{
  public PAPIStreamConnectionError()
  {
    super( ErrorCodes.CONNECTION_EXCEPTION );
  }
}
