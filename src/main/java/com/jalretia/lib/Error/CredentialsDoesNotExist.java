/*
 * Error carrying the credentials-not-exists code, with no details attached.
 */
package com.jalretia.lib.Error;

public class CredentialsDoesNotExist extends ZxError {

  public CredentialsDoesNotExist() {
    super(ErrorCodes.CREDENTIALS_NOT_EXISTS);
  }
}
