/*
 * An indexing failure: the cause's message fills {details} and the cause is chained.
 */
package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * A failure while indexing drive content.
 */
public class DriveIndexException extends DriveError {

  public DriveIndexException(Throwable cause) {
    super(SeverityLevel.ERROR, DriveErrorCodes.DRIVE_INDEX_ERROR);
    setDetail("details", cause.getMessage());
    initCause(cause);
  }
}
