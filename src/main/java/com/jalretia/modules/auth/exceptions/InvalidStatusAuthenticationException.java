/*
 * Authentication failure for an account whose status is not accepted; the message names status and
 * email.
 */
package com.jalretia.modules.auth.exceptions;

public class InvalidStatusAuthenticationException extends InvalidAuthenticationException {
  public InvalidStatusAuthenticationException(String email, String account_status) {
    super("Invalid account status " + account_status + " for account  " + email);
  }
}
