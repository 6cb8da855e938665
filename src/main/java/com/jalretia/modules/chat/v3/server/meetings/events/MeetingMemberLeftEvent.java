/*
 * Immutable event for a member session that left a meeting of its own accord, carrying meeting,
 * user and session ids.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class MeetingMemberLeftEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mLeavingUserId;
  private final String mLeavingSessionId;

  public MeetingMemberLeftEvent(String meetingId, String leavingUserId, String leavingSessionId) {
    mMeetingId = meetingId;
    mLeavingUserId = leavingUserId;
    mLeavingSessionId = leavingSessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getLeavingUserId() {
    return mLeavingUserId;
  }

  public String getLeavingSessionId() {
    return mLeavingSessionId;
  }

  /**
   * Equal only when all three ids match; nulls are handled by Objects.equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    MeetingMemberLeftEvent that = (MeetingMemberLeftEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
      Objects.equals(mLeavingUserId, that.mLeavingUserId) &&
      Objects.equals(mLeavingSessionId, that.mLeavingSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mLeavingUserId, mLeavingSessionId);
  }

  /**
   * Emits meeting_id, user_id and session_id, the same flat shape as the kicked, offered and
   * disconnected events.
   */
  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getLeavingUserId());
    encoded.putString("session_id", getLeavingSessionId());
    return encoded;
  }
}
