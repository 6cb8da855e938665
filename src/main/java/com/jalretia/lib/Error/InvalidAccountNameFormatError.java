/*
 * Error carrying the invalid-account-name-format code, with no details attached.
 */
package com.jalretia.lib.Error;

public class InvalidAccountNameFormatError extends ZxError {

  public InvalidAccountNameFormatError() {
    super(ErrorCodes.INVALID_ACCOUNT_NAME_FORMAT);
  }
}
