/*
 * Syntax error for an argument of the wrong type, recording both the argument and the type string.
 */
package com.jalretia.lib.Error;

public class InvalidArgumentTypeError extends InvalidSyntaxError {

  public InvalidArgumentTypeError(String argument, String type) {
    super(ErrorCodes.INVALID_ARGUMENT_TYPE);
    setDetail("argument",argument);
    setDetail("type",type);
  }
}
