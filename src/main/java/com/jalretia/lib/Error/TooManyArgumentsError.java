/*
 * Syntax error with the TOO_MANY_ARGUMENTS code and no details.
 */
package com.jalretia.lib.Error;

public class TooManyArgumentsError extends InvalidSyntaxError
{
  public TooManyArgumentsError()
  {
    super( ErrorCodes.TOO_MANY_ARGUMENTS );
  }
}
