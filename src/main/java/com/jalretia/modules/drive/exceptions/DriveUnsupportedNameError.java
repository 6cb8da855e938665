package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * A node name holding a character drive does not accept.
 */
public class DriveUnsupportedNameError extends DriveError {

  public DriveUnsupportedNameError(String name) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_UNSUPPORTED_NAME);
    setDetail("name", name);
  }
}
