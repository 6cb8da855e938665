/*
 * Mobile authentication error with the invalid-auth-provided code and no details.
 */
package com.jalretia.lib.Error;

public class InvalidAuthProvidedError extends MobileAuthenticationError {

  public InvalidAuthProvidedError() {
    super(ErrorCodes.INVALID_AUTH_PROVIDED);
  }
}
