/*
 * Unchecked exception whose message says the given user and session are not members of the given
 * meeting.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class UserIsNotAMeetingMemberException extends RuntimeException {

  public UserIsNotAMeetingMemberException(String userId, String sessionId, String meetingId) {
    super(userId +
        " with session " +
        sessionId +
        " is not a member of meeting " +
        meetingId
    );
  }

}
