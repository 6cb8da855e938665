/*
 * Operation-critical error with the writing code, bound to the given operation context.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class IOWritingError  extends OperationCriticalError {
  public IOWritingError( ZEOperation context ) {
    super( context, ErrorCodes.IO_WRITING_ERROR );
  }
}
