/*
 * Error carrying the invalid-ACE-string code, storing the given string under aceString.
 */
package com.jalretia.lib.Error;

public class InvalidACEStringError extends ZxError {

  public InvalidACEStringError(String details) {
    super(ErrorCodes.INVALID_ACE_STRING);
    setDetail("aceString",details);
  }
}
