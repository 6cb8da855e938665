/*
 * Serializable failure carrying the given error text as its whole message.
 */
package com.jalretia.modules.auth.exceptions;

public class AuthenticationParsingException extends SerializableException {
  public AuthenticationParsingException(String error) {
    super(error);
  }
}
