/*
 * SQL script error that uses SQL_SCRIPT_ERROR by default, or any code the caller supplies.
 */
package com.jalretia.lib.Error;

public class SQLScriptError extends ZxError
{
  public SQLScriptError(ErrorCode code)
  {
    super(code);
  }

  public SQLScriptError()
  {
    super( ErrorCodes.SQL_SCRIPT_ERROR );
  }
}
