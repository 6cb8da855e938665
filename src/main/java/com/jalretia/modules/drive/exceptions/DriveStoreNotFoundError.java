package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * No store with this id or name.
 */
public class DriveStoreNotFoundError extends DriveError {

  public DriveStoreNotFoundError(String store) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_STORE_NOT_FOUND);
    setDetail("store", store);
  }
}
