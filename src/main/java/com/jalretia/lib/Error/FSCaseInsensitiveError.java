/*
 * Operation-critical error for a case-insensitive file system at the given path, bound to an
 * operation context.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class FSCaseInsensitiveError  extends OperationCriticalError {

  public FSCaseInsensitiveError( ZEOperation context, String path ) {
    super( context, ErrorCodes.CASE_INSENSITIVE );
    setDetail( "path", path );
  }
}
