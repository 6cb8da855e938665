/*
 * Syntax error raised with the MANDATORY_PARAMETER_MISSING code, carrying no details.
 */
package com.jalretia.lib.Error;

public class MandatoryParametersMissingError extends InvalidSyntaxError
{
  public MandatoryParametersMissingError()
  {
    super(ErrorCodes.MANDATORY_PARAMETER_MISSING);
  }
}
