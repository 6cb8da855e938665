package com.jalretia.modules.auth.exceptions;

/**
 * Base of the auth exceptions that travel between servers: checked, and carrying only a message.
 */
public class SerializableException extends Exception {

  private static final long serialVersionUID = 1L;

  public SerializableException(String message) {
    super(message);
  }
}
