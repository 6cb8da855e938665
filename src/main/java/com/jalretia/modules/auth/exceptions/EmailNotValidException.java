/*
 * Authentication failure for an account id that is not a valid email, pointing the reader to the
 * IdP configuration.
 */
package com.jalretia.modules.auth.exceptions;

public class EmailNotValidException extends InvalidAuthenticationException {
  public EmailNotValidException(String accountId) {
    super(String.format(
        "Email %s is not valid, check your IdP configuration",
        accountId
    ));
  }
}
