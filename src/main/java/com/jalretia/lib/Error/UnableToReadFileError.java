/*
 * Blocking error for a file that cannot be read, storing its name under "file".
 */
package com.jalretia.lib.Error;

public class UnableToReadFileError extends OperationBlockingError {
   public UnableToReadFileError(String file){
      super(ErrorCodes.UNABLE_TO_READ_FILE);
      setDetail("file", file);
   }
}
