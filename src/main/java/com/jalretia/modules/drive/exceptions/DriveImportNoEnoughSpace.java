package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * The quota left is too small for the briefcase to import; the detail is the missing size.
 */
public class DriveImportNoEnoughSpace extends DriveError {

  public DriveImportNoEnoughSpace(long size) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_IMPORT_NO_ENOUGH_SPACE);
    setDetail("size", size);
  }
}
