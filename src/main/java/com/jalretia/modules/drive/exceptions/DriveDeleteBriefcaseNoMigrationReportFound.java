package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * The briefcase of an account can be deleted only after its import to drive left a report.
 */
public class DriveDeleteBriefcaseNoMigrationReportFound extends DriveError {

  public DriveDeleteBriefcaseNoMigrationReportFound() {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_DELETE_BRIEFCASE_NO_MIGRATION_REPORT_FOUND);
  }
}
