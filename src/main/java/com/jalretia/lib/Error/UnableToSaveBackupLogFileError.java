/*
 * Error for a backup log that cannot be saved, recording the target path under "path".
 */
package com.jalretia.lib.Error;

public class UnableToSaveBackupLogFileError extends ZxError {
   public UnableToSaveBackupLogFileError(String path){
      super(ErrorCodes.UNABLE_TO_SAVE_BACKUP_LOG);
      setDetail("path", path);
   }
}
