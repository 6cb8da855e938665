/*
 * Property-value error carrying the invalid-backup-path code, with the path stored as a detail.
 */
package com.jalretia.lib.Error;

public class InvalidBackupPath extends InvalidValueForPropertyError {

  public InvalidBackupPath(String path) {
    super(ErrorCodes.INVALID_BACKUP_PATH);
    setDetail("path",path);
  }
}
