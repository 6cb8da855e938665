/*
 * Configuration-value error for a path that does not exist and could not be created; it stores the
 * path and sets severity to ERROR after the superclass constructor runs.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class PathDoesNotExistsAndCannotCreateError extends InvalidValueForPropertyError
{
  public PathDoesNotExistsAndCannotCreateError(String path)
  {
    super( ErrorCodes.PATH_DOES_NOT_EXISTS_AND_CANNOT_BE_CREATED );
    setDetail( "path", path );
    setSeverity( SeverityLevel.ERROR );
  }
}
