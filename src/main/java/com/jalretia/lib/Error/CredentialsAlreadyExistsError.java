/*
 * Error carrying the credentials-already-exists code, with no details attached.
 */
package com.jalretia.lib.Error;

public class CredentialsAlreadyExistsError extends ZxError{

  public CredentialsAlreadyExistsError() {
    super(ErrorCodes.CREDENTIALS_ALREADY_EXISTS);
  }

}
