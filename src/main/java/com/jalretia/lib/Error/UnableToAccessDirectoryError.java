/*
 * Configuration-value error that stores the inaccessible directory under "directory"; severity is
 * set to ERROR after the superclass constructor runs.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnableToAccessDirectoryError extends InvalidValueForPropertyError
{
  public UnableToAccessDirectoryError( String directory )
  {
    super( ErrorCodes.UNABLE_TO_ACCESS_DIRECTORY );
    setDetail( "directory", directory );
    setSeverity( SeverityLevel.ERROR );
  }
}
