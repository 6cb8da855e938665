/*
 * Error for a path that is absent or is not a directory; it stores the path under the "path"
 * detail.
 */
package com.jalretia.lib.Error;

public class PathDoesNotExistsOrIsNotADirectoryError extends ZxError
{
  public PathDoesNotExistsOrIsNotADirectoryError( String path )
  {
    super( ErrorCodes.PATH_DOES_NOT_EXISTS_OR_IS_NOT_A_DIRECTORY );
    setDetail( "path", path );
  }
}
