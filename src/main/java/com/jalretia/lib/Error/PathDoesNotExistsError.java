/*
 * Operation-blocking error that stores the missing path under the "path" detail.
 */
package com.jalretia.lib.Error;

public class PathDoesNotExistsError extends OperationBlockingError
{
  public PathDoesNotExistsError( String path )
  {
    super( ErrorCodes.PATH_DOES_NOT_EXISTS );
    setDetail( "path", path );
  }
}
