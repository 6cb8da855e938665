/*
 * Unchecked exception whose message names the user and the session that has already joined.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class SessionAlreadyJoinedException extends RuntimeException {

  public SessionAlreadyJoinedException(String userId, String sessionId) {
    super("User " + userId + " with session " + sessionId + " already joined");
  }

}
