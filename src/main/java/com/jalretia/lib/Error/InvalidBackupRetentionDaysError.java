/*
 * Property-value error for invalid backup retention days, with no details and severity set to
 * ERROR.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class InvalidBackupRetentionDaysError extends InvalidValueForPropertyError {
  public InvalidBackupRetentionDaysError() {
    super( ErrorCodes.INVALID_BACKUP_RETENTION_DAYS);
    setSeverity( SeverityLevel.ERROR );
  }
}
