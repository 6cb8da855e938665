/*
 * Authentication failure for a user whose account was not created; the message names the user.
 */
package com.jalretia.modules.auth.exceptions;

public class AccountNotCreatedException extends InvalidAuthenticationException {
  public AccountNotCreatedException (String user) {
    super("User not created for user " + user);
  }
}
