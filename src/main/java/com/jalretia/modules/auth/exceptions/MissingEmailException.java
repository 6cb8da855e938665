/*
 * Authentication failure with a fixed message for SSO requests that lack an email.
 */
package com.jalretia.modules.auth.exceptions;

public class MissingEmailException extends InvalidAuthenticationException {
  public MissingEmailException() {
    super("Email is missing on SSO request, check your IdP configuration");
  }
}
