/*
 * Common base for authentication failures; its constructor is protected, so it is built through
 * subclasses or from this package.
 */
package com.jalretia.modules.auth.exceptions;

public class InvalidAuthenticationException extends SerializableException {

  protected InvalidAuthenticationException(String message) {
    super(message);
  }
}
