package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * A move that would change the owner of a node is not allowed for this requester.
 */
public class DriveCannotChangeOwnerError extends DriveError {

  public DriveCannotChangeOwnerError() {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_CANNOT_CHANGE_OWNER);
  }
}
