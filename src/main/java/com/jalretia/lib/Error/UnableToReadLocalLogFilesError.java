/*
 * Error raised when local log files cannot be read; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToReadLocalLogFilesError extends ZxError {
   public UnableToReadLocalLogFilesError() {
      super(ErrorCodes.UNABLE_TO_READ_LOCAL_LOG_FILES);
   }
}
