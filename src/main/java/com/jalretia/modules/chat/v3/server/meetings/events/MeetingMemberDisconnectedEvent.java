/*
 * Immutable event for a meeting member whose session disconnected, keyed by meeting, user and
 * session ids. Value equality and hashing cover all three fields.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class MeetingMemberDisconnectedEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mDisconnectedUserId;
  private final String mDisconnectedSessionId;

  public MeetingMemberDisconnectedEvent(String meetingId, String disconnectedUserId,
    String disconnectedSessionId) {
    mMeetingId = meetingId;
    mDisconnectedUserId = disconnectedUserId;
    mDisconnectedSessionId = disconnectedSessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getDisconnectedUserId() {
    return mDisconnectedUserId;
  }

  public String getDisconnectedSessionId() {
    return mDisconnectedSessionId;
  }

  /**
   * Compares all three ids through Objects.equals, so null fields match other nulls instead of
   * throwing.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    MeetingMemberDisconnectedEvent that = (MeetingMemberDisconnectedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
      Objects.equals(mDisconnectedUserId, that.mDisconnectedUserId) &&
      Objects.equals(mDisconnectedSessionId, that.mDisconnectedSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mDisconnectedUserId, mDisconnectedSessionId);
  }

  /**
   * Writes the same three keys as the left, kicked and offered events. The receiver must know
   * which event it has from context, since no type key is included.
   */
  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getDisconnectedUserId());
    encoded.putString("session_id", getDisconnectedSessionId());
    return encoded;
  }

}
