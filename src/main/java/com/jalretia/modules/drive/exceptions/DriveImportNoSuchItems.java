package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * The briefcase holds nothing to import.
 */
public class DriveImportNoSuchItems extends DriveError {

  public DriveImportNoSuchItems() {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_IMPORT_NO_SUCH_ITEMS);
  }
}
