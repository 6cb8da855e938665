/*
 * Unchecked exception whose message reports that the given room id has an invalid conversation
 * type.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class InvalidConversationTypeForMeetingException extends RuntimeException {

  public InvalidConversationTypeForMeetingException(String roomId) {
    super(
        roomId + " has an invalid conversation type"
    );
  }
}
