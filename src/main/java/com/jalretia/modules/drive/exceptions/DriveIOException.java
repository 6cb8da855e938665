package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * Content that can not be read or written as asked.
 */
public class DriveIOException extends DriveError {

  public DriveIOException(String message) {
    super(SeverityLevel.ERROR, DriveErrorCodes.DRIVE_IO_ERROR);
    setDetail("details", message);
  }
}
