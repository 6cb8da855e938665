/*
 * Unchecked exception with a fixed message and no arguments, stating that a session description is
 * not an answer.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class NotAnAnswerDescriptionException extends RuntimeException {

  public NotAnAnswerDescriptionException() {
    super("session description is not an answer");
  }
}
