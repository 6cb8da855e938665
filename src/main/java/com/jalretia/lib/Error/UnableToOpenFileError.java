/*
 * Error for a file that cannot be opened, storing the name under "file".
 */
package com.jalretia.lib.Error;

public class UnableToOpenFileError extends ZxError {
   public UnableToOpenFileError(String file){
      super(ErrorCodes.UNABLE_TO_OPEN_FILE);
      setDetail("file", file);
   }
}
