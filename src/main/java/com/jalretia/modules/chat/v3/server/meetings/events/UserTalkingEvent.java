/*
 * Immutable event stating whether a user session in a meeting is currently talking, holding the
 * meeting, user and session ids plus a talking flag. encode emits meeting_id, user_id, session_id
 * and talking, and equals and hashCode use all four fields.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class UserTalkingEvent implements ContainerEncoder {
  private final String mMeetingId;
  private final String mTalkingUserId;
  private final String mTalkingSessionId;
  private final boolean mTalking;

  public UserTalkingEvent(String meetingId, String talkingUserId, String talkingSessionId,
    boolean talking) {
    mMeetingId = meetingId;
    mTalkingUserId = talkingUserId;
    mTalkingSessionId = talkingSessionId;
    mTalking = talking;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getTalkingUserId() {
    return mTalkingUserId;
  }

  public String getTalkingSessionId() {
    return mTalkingSessionId;
  }

  public boolean isTalking() {
    return mTalking;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserTalkingEvent that = (UserTalkingEvent) o;
    // The boolean is compared first with ==, and the string ids follow through null-safe
    // Objects.equals, so two events that differ only in the talking flag are unequal.
    return mTalking == that.mTalking && Objects.equals(mMeetingId, that.mMeetingId)
      && Objects.equals(mTalkingUserId, that.mTalkingUserId)
      && Objects.equals(mTalkingSessionId, that.mTalkingSessionId);
  }

  @Override
  public int hashCode() {
    // Objects.hash boxes the boolean, keeping the hash consistent with equals over the same four
    // fields.
    return Objects.hash(mMeetingId, mTalkingUserId, mTalkingSessionId, mTalking);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getTalkingUserId());
    encoded.putString("session_id", getTalkingSessionId());
    encoded.putBoolean("talking", isTalking());
    return encoded;
  }
}
