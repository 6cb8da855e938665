/*
 * Serializable failure carrying a caller-supplied message unchanged.
 */
package com.jalretia.modules.auth.exceptions;

public class InvalidPasswordException extends SerializableException {
  public InvalidPasswordException(String message) {
    super(message);
  }
}
