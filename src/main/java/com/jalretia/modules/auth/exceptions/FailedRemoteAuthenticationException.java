/*
 * Authentication failure when the server that should authenticate an account cannot be reached;
 * the message names both server and account.
 */
package com.jalretia.modules.auth.exceptions;

public class FailedRemoteAuthenticationException extends InvalidAuthenticationException {
  public FailedRemoteAuthenticationException(String email, String server_name) {
    super("Unable to communicate with server " + server_name + " to authenticate account " + email);
  }
}
