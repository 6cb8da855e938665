/*
 * Error with the TIME_OUT_OF_SYNC_ERROR code; it stores the text of the given JGroups Address
 * under the "host" detail.
 */
package com.jalretia.lib.Error;

import org.jgroups.Address;

public class TimeOutOfSyncError extends ZxError
{
  public TimeOutOfSyncError( Address src )
  {
    super( ErrorCodes.TIME_OUT_OF_SYNC_ERROR );
    setDetail( "host", src.toString() );
  }
}
