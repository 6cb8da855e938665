package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * The owner account of the node is in maintenance, so its drive cannot be used now.
 */
public class DriveAccountInMaintenanceError extends DriveError {

  public DriveAccountInMaintenanceError() {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_ACCOUNT_IN_MAINTENANCE);
  }
}
