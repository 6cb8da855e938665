/*
 * Extends DriveException, not DriveError. A cause supplies {details} from its message and is
 * chained; a plain message fills {details} with no cause.
 */
package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * A failure of the drive database.
 */
public class DriveDbException extends DriveException {

  public DriveDbException(Throwable cause) {
    super(SeverityLevel.ERROR, DriveErrorCodes.DRIVE_DB_ERROR);
    setDetail("details", cause.getMessage());
    initCause(cause);
  }

  public DriveDbException(String message) {
    super(SeverityLevel.ERROR, DriveErrorCodes.DRIVE_DB_ERROR);
    setDetail("details", message);
  }
}
