/*
 * Authentication failure for an account refused Mobile access; the message embeds the given email.
 */
package com.jalretia.modules.auth.exceptions;

public class AccountNotEnabledForMobileException extends InvalidAuthenticationException {
  public AccountNotEnabledForMobileException(String email) {
    super("Account " + email + " not enabled for Mobile access.");
  }
}
