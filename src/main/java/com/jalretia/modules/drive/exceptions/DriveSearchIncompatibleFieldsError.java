package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * A search query names a field together with one it can not be combined with.
 */
public class DriveSearchIncompatibleFieldsError extends DriveError {

  public DriveSearchIncompatibleFieldsError(String field) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_SEARCH_INCOMPATIBLE_FIELDS);
    setDetail("field", field);
  }
}
