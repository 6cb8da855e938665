/*
 * Property-value error for a non-empty directory; it records the directory and then sets severity
 * to ERROR after the super constructor runs.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class DirectoryNotEmptyError extends InvalidValueForPropertyError {

  public DirectoryNotEmptyError(String directory) {
    super(ErrorCodes.DIRECTORY_NOT_EMPTY);
    setDetail("directory",directory);
    setSeverity(SeverityLevel.ERROR);
  }
}
