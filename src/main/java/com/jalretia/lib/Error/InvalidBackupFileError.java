/*
 * Coherency-check error for a bad backup file, keeping the path as a field and its string form as
 * the path detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.vfs.AbsolutePath;

public class InvalidBackupFileError extends CoherencyCheckException {

  private final AbsolutePath mPath;


  public AbsolutePath getPath() {
    return mPath;
  }

  public InvalidBackupFileError(AbsolutePath path ) {
    super(ErrorCodes.INVALID_BACKUP_FILE);
    // The path is read before the field is assigned, so a null path fails here.
    setDetail("path",path.toString());
    mPath = path;
  }

}
