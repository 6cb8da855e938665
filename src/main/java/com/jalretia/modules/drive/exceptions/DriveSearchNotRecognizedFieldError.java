package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * A search query holds a field or value the search does not know.
 */
public class DriveSearchNotRecognizedFieldError extends DriveError {

  public DriveSearchNotRecognizedFieldError(String field) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_SEARCH_NOT_RECOGNIZED_FIELD);
    setDetail("field", field);
  }
}
