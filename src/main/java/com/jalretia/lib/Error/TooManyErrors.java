/*
 * Operation-blocking error that stores the given error count under the "maxCount" detail.
 */
package com.jalretia.lib.Error;

public class TooManyErrors extends OperationBlockingError
{

  public TooManyErrors( int errorCounter )
  {
    super( ErrorCodes.TOO_MANY_ERRORS );
    setDetail( "maxCount", errorCounter );
  }
}
