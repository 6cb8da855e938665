package com.jalretia.modules.docs.cluster;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * No document server is online, or none is recent enough, to take a document.
 */
public class NoAvailableServer extends DriveError
{
  public NoAvailableServer()
  {
    super(SeverityLevel.WARNING, ErrorCodes.SERVERS_NOT_FOUND);
  }
}
