/*
 * Unchecked exception with a message naming the room for which a meeting already exists.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class MeetingAlreadyExistsException extends RuntimeException {

  public MeetingAlreadyExistsException(String roomId) {
    super("Meeting already exists for room " + roomId);
  }
}
