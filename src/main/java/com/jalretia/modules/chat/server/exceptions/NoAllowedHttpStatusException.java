package com.jalretia.modules.chat.server.exceptions;

/**
 * Thrown when an answer carries an HTTP status that the caller did not list as acceptable.
 */
public class NoAllowedHttpStatusException extends RuntimeException
{
  public NoAllowedHttpStatusException(int httpStatus, String request, String answer)
  {
    super("HTTP status " + httpStatus + " not allowed for request " + request + ", answer: " + answer);
  }
}
