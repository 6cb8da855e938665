/*
 * Error for a file that cannot be read or written, storing its name under "filename".
 */
package com.jalretia.lib.Error;

public class UnableToReadWriteFileError extends ZxError {
   public UnableToReadWriteFileError(String fileName ){
      super(ErrorCodes.UNABLE_TO_READ_WRITE_FILE);
      setDetail("filename", fileName);
   }
}
