/*
 * Unchecked exception whose message names the meeting for which no meeting client was found.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class MeetingClientNotFoundException extends RuntimeException {

  public MeetingClientNotFoundException(String meetingId) {
    super("Meeting client not found for meeting " + meetingId);
  }
}
