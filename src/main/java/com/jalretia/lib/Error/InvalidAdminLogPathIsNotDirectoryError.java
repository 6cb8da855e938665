/*
 * Property-value error for an admin log path that is not a directory; it records the path and sets
 * severity to ERROR.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class InvalidAdminLogPathIsNotDirectoryError extends InvalidValueForPropertyError {
  public InvalidAdminLogPathIsNotDirectoryError( String path ) {
    super( ErrorCodes.INVALID_ADMIN_LOG_PATH_IS_NOT_DIRECTORY);
    setDetail("path", path);
    setSeverity(SeverityLevel.ERROR);
  }
}
