/*
 * Error raised when a database driver cannot be registered; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToRegisterDatabaseDriverError extends ZxError {
   public UnableToRegisterDatabaseDriverError(){
      super(ErrorCodes.UNABLE_TO_REGISTER_DATABASE_DRIVER);
   }
}
