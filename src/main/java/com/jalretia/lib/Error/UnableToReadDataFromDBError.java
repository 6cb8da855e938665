/*
 * Error raised when data cannot be read from the database; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToReadDataFromDBError extends ZxError {
   public UnableToReadDataFromDBError() {
      super(ErrorCodes.UNABLE_TO_READ_DATA_FROM_DB);
   }
}
