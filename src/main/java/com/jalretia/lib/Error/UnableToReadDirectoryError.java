/*
 * Blocking error for a directory that cannot be read, recording the path under "path". The error
 * can be built with or without the operation that failed.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToReadDirectoryError extends OperationBlockingError {
   public UnableToReadDirectoryError(ZEOperation op, String path) {
      super(op, ErrorCodes.UNABLE_TO_READ_DIRECTORY);
      setDetail("path", path);
   }

   /**
    * Form without an operation; the path is still recorded under "path".
    */
   public UnableToReadDirectoryError(String path) {
      super(ErrorCodes.UNABLE_TO_READ_DIRECTORY);
      setDetail("path", path);
   }
}
