/*
 * Authentication failure for a username given without a domain, echoing that username.
 */
package com.jalretia.modules.auth.exceptions;

public class NoDomainAuthenticationException extends InvalidAuthenticationException {
  public NoDomainAuthenticationException(String username) {
    super("no domain was provided, username: " + username);
  }
}
