/*
 * Error with the invalid-credentials code, passing the details text through unchanged.
 */
package com.jalretia.lib.Error;

public class InvalidAuthenticationCredentialError extends ZxError {

  public InvalidAuthenticationCredentialError(String details) {
    super(ErrorCodes.INVALID_CREDENTIALS);
    setDetail("details",details);
  }
}
