package com.jalretia.modules.drive.exceptions;

import com.jalretia.lib.Error.ErrorCodes;
import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * The requester lacks the rights the action needs.
 */
public class DrivePermissionDeniedError extends DriveError {

  public DrivePermissionDeniedError() {
    super(SeverityLevel.WARNING, ErrorCodes.DRIVE_PERMISSION_DENIED);
  }
}
