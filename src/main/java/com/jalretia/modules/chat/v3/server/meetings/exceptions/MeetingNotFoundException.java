/*
 * Unchecked exception whose message names the meeting id that was not found.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class MeetingNotFoundException extends RuntimeException {

  public MeetingNotFoundException(String meetingId) {
    super("Meeting " + meetingId + " was not found");
  }

}
