/*
 * Unchecked exception that puts the current MeetingState into its message by string concatenation,
 * so a null state reads as null.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

import com.jalretia.modules.chat.v3.server.meetings.domain.MeetingState;

public class MeetingStateException extends RuntimeException {

  public MeetingStateException(MeetingState currentState) {
    super("Wrong meeting state for the operation: " + currentState);
  }
}
