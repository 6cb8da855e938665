package com.jalretia.modules.drive.exceptions;

/**
 * A failure of the drive database.
 */
public class DriveDbException extends DriveError {

  public DriveDbException(Throwable cause) {
    super(DriveErrorCodes.DRIVE_DB_ERROR);
    setDetail("details", cause.getMessage());
    initCause(cause);
  }

  public DriveDbException(String message) {
    super(DriveErrorCodes.DRIVE_DB_ERROR);
    setDetail("details", message);
  }
}
