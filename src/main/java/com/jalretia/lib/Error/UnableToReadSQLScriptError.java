/*
 * SQL script error for a script that cannot be read, recording its path under "path".
 */
package com.jalretia.lib.Error;

public class UnableToReadSQLScriptError extends SQLScriptError {
   public UnableToReadSQLScriptError(String path) {
      super(ErrorCodes.UNABLE_TO_READ_SQL_SCRIPT);
      setDetail("path", path);
   }
}
