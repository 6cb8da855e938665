package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * Content could not be written to its store.
 */
public class DriveWriteError extends DriveError {

  public DriveWriteError(Throwable cause) {
    super(SeverityLevel.ERROR, DriveErrorCodes.DRIVE_WRITE_ERROR);
    setDetail("details", cause.getMessage());
    initCause(cause);
  }
}
