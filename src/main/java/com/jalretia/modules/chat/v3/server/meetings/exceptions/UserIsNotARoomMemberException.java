/*
 * Unchecked exception whose message names the user and the room they are not a member of.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class UserIsNotARoomMemberException extends RuntimeException {

  public UserIsNotARoomMemberException(String userId, String roomId) {
    super(userId + " is not a member of room " + roomId);
  }

}
