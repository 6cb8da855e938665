/*
 * A search failure: the cause's message fills {details} and the cause is chained.
 */
package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * A failure while searching drive.
 */
public class DriveSearchException extends DriveError {

  public DriveSearchException(Throwable cause) {
    super(SeverityLevel.ERROR, DriveErrorCodes.DRIVE_SEARCH_ERROR);
    setDetail("details", cause.getMessage());
    initCause(cause);
  }
}
