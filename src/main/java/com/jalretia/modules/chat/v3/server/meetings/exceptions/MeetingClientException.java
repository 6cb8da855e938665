/*
 * Unchecked wrapper around another exception; its message is the cause's toString().
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class MeetingClientException extends RuntimeException {

  public MeetingClientException(Exception cause) {
    super(cause);
  }
}
