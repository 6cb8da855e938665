/*
 * Callbacks for user-talking and lost-connection events, both defaulting to no-ops.
 */
package com.jalretia.modules.chat.v3.server.video;

public interface EventsListener {
  default void onUserTalking(String videoServerSessionId, String meetingId) {
  }

  default void onConnectionLost() {
  }
}
