/*
 * Unchecked exception whose message states that the given user and session cannot unmute another
 * user in the given meeting.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class CannotUnmuteAnotherUser extends RuntimeException {

  public CannotUnmuteAnotherUser(String userId, String sessionId, String meetingId) {
    super(userId +
        " with session " +
        sessionId +
        " cannot unmute another user in the meeting " +
        meetingId
    );
  }

}
