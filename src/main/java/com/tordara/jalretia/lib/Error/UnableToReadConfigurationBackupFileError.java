/*
 * Error for an unreadable configuration backup that records the path as a "file" detail. It also
 * keeps the typed path, so callers can retrieve it through getPath.
 */
package com.tordara.jalretia.lib.Error;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.AbsolutePath;

public class UnableToReadConfigurationBackupFileError extends ZxError {

  private final AbsolutePath mPath;

  public AbsolutePath getPath() {
    return mPath;
  }

  public UnableToReadConfigurationBackupFileError(AbsolutePath path) {
    super(ErrorCodes.UNABLE_TO_READ_CONFIGURATION_BACKUP);
    setDetail("file", path.toString());
    mPath = path;
  }

}
