/*
 * Authentication failure for a device suspended on an account; the message names both device id
 * and email.
 */
package com.jalretia.modules.auth.exceptions;

public class DeviceSuspendedAuthenticationException extends InvalidAuthenticationException {
  public DeviceSuspendedAuthenticationException(String email, String deviceId) {
    super("Device " + deviceId + " is suspended on account " + email);
  }
}
