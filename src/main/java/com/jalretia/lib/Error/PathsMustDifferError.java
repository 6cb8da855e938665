/*
 * Configuration-value error with no details, used when two paths must differ; its severity is set
 * to ERROR.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class PathsMustDifferError extends InvalidValueForPropertyError
{
  public PathsMustDifferError()
  {
    super( ErrorCodes.PATHS_MUST_DIFFER );
    setSeverity( SeverityLevel.ERROR );
  }
}
