/*
 * Rsync failure error whose ERROR severity is set in the superclass constructor; it stores the
 * source, destination and error text as details.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class RsyncError extends ZxError
{
  public RsyncError( String source, String destination, String error )
  {
    super( SeverityLevel.ERROR, ErrorCodes.RSYNC_ERROR );
    setDetail( "source", source );
    setDetail( "destination", destination );
    setDetail( "error", error );
  }
}
