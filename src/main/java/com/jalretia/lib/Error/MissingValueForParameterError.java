package com.jalretia.lib.Error;

/**
 * Throw Exception when no value is found for the parameter provided
 */
public class MissingValueForParameterError extends InvalidSyntaxError {


  public MissingValueForParameterError(String argument) {
    super(ErrorCodes.MISSING_VALUE_FOR_PARAMETER);
    // The name is stored under key argument, not parameter.
    setDetail("argument", argument);
  }
}
