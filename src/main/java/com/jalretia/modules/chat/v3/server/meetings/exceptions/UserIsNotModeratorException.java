/*
 * Unchecked exception whose message says the given user is not a moderator of the given room.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class UserIsNotModeratorException extends RuntimeException {

  public UserIsNotModeratorException(String userId, String roomId) {
    super("User " + userId + " is not a room moderator for room " + roomId);
  }
}
