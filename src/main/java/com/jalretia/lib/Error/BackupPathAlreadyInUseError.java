/*
 * Blocking error with the BACKUP_PATH_ALREADY_IN_USE code that records the conflicting path. It
 * can be created with or without an operation. Both constructors set the severity to ERROR
 * explicitly after recording the path.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.ZEOperation;

public class BackupPathAlreadyInUseError extends OperationBlockingError
{


  public BackupPathAlreadyInUseError(ZEOperation operation, String path)
  {
    super(operation, ErrorCodes.BACKUP_PATH_ALREADY_IN_USE);
    this.setDetail("path", path);
    // The severity is set after the superclass constructor, so it overrides any severity chosen
    // there.
    setSeverity(SeverityLevel.ERROR);
  }

  public BackupPathAlreadyInUseError(String path)
  {
    super(ErrorCodes.BACKUP_PATH_ALREADY_IN_USE);
    this.setDetail("path", path);
    setSeverity(SeverityLevel.ERROR);
  }

}
