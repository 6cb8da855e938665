/*
 * Immutable event reporting that a screen share in a meeting was closed, with the meeting id and
 * the user and session that closed it. encode flattens these into meeting_id, user_id and
 * session_id, and equals and hashCode use all three ids.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class ScreenClosedEvent implements ContainerEncoder {
  private final String mMeetingId;
  private final String mClosingUserId;
  private final String mClosingSessionId;

  public ScreenClosedEvent(String meetingId, String closingUserId, String closingSessionId) {
    mMeetingId = meetingId;
    mClosingUserId = closingUserId;
    mClosingSessionId = closingSessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getClosingUserId() {
    return mClosingUserId;
  }

  public String getClosingSessionId() {
    return mClosingSessionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class check rejects subclasses and null before the cast.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ScreenClosedEvent that = (ScreenClosedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId)
      && Objects.equals(mClosingUserId, that.mClosingUserId)
      && Objects.equals(mClosingSessionId, that.mClosingSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mClosingUserId, mClosingSessionId);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    // The closing user and session are sent under the generic user_id and session_id keys, not
    // under keys that mention closing.
    encoded.putString("user_id", getClosingUserId());
    encoded.putString("session_id", getClosingSessionId());
    return encoded;
  }
}
