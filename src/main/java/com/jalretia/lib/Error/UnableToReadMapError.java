/*
 * Blocking error for a map file that cannot be read, storing its name under "file".
 */
package com.jalretia.lib.Error;

public class UnableToReadMapError extends OperationBlockingError {
   public UnableToReadMapError(String file){
      super(ErrorCodes.UNABLE_TO_READ_MAP_FILE);
      setDetail("file", file);
   }
}
