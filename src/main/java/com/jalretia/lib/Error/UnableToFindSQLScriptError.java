/*
 * SQL-script error that records the path of a script which cannot be found.
 */
package com.jalretia.lib.Error;

public class UnableToFindSQLScriptError extends SQLScriptError {
    public UnableToFindSQLScriptError(String path) {
        super(ErrorCodes.UNABLE_TO_FIND_SQL_SCRIPT);
        setDetail("path",path);
    }
}
