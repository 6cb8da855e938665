/*
 * Authentication failure for an unknown account; it keeps the looked-up user so handlers can read
 * it back through getUser.
 */
package com.jalretia.modules.auth.exceptions;

public class AccountNotFoundException extends InvalidAuthenticationException {
  private final String user;

  public AccountNotFoundException(String user) {
    super(String.format("User not found for the account '%s'", user));
    this.user = user;
  }

  public String getUser() {
    return this.user;
  }
}
