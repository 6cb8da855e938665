/*
 * Serializable failure for mobile authentication carrying the caller's message unchanged.
 */
package com.jalretia.modules.auth.exceptions;

public class MobileAuthenticationException extends SerializableException {
  public MobileAuthenticationException(String message) {
    super(message);
  }
}
