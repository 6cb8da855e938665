/*
 * Error for a configuration backup file that cannot be read. It keeps the path object for getPath
 * and stores its text under "file"; calling toString means path must not be null.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.vfs.AbsolutePath;

public class UnableToReadConfigurationBackupFileError
      extends ZxError {
   private final AbsolutePath mPath;

   public AbsolutePath getPath() {
      return mPath;
   }

   public UnableToReadConfigurationBackupFileError( AbsolutePath path){
      super(ErrorCodes.UNABLE_TO_READ_CONFIGURATION_BACKUP);
      this.setDetail("file", path.toString());
      mPath = path;
   }
}
