/*
 * Authentication failure for bad credentials; the email goes both into the message and into a
 * field readable via getEmail.
 */
package com.jalretia.modules.auth.exceptions;

public class InvalidAuthenticationCredentialException extends InvalidAuthenticationException {

  private String email;

  public InvalidAuthenticationCredentialException(String email) {
    super("Invalid credentials for account: " + email);
    this.email = email;
  }

  public String getEmail() {
    return email;
  }
}
