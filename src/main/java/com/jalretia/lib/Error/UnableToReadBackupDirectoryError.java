/*
 * Blocking error for a backup directory that cannot be read; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToReadBackupDirectoryError
      extends OperationBlockingError {
   public UnableToReadBackupDirectoryError() {
      super(ErrorCodes.UNABLE_TO_READ_BACKUP_DIRECTORY);
   }
}
