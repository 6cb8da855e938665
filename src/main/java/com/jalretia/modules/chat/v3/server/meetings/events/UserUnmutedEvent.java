/*
 * Immutable event recording that a user session in a meeting was unmuted, storing the meeting id,
 * the unmuted user and session, and the user and session that unmuted it. encode writes all five
 * into a Container, and equals and hashCode compare all of them with nulls allowed.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class UserUnmutedEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mUnmutedUserId;
  private final String mUnmutedSessionId;
  private final String mUnmutedByUserId;
  private final String mUnmutedBySessionId;

  public UserUnmutedEvent(String meetingId, String unmutedUserId,
    String unmutedSessionId, String unmutedByUserId, String unmutedBySessionId) {
    mMeetingId = meetingId;
    mUnmutedUserId = unmutedUserId;
    mUnmutedSessionId = unmutedSessionId;
    mUnmutedByUserId = unmutedByUserId;
    mUnmutedBySessionId = unmutedBySessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getUnmutedUserId() {
    return mUnmutedUserId;
  }

  public String getUnmutedSessionId() {
    return mUnmutedSessionId;
  }

  /**
   * Returns mUnmutedByUserId, the same value encode sends as unmuted_by_user_id.
   */
  public String getRequestedByUserId() {
    return mUnmutedByUserId;
  }

  public String getUnmutedBySessionId() {
    return mUnmutedBySessionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match: subclass instances and null never compare equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserUnmutedEvent that = (UserUnmutedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId)
      && Objects.equals(mUnmutedUserId, that.mUnmutedUserId)
      && Objects.equals(mUnmutedSessionId, that.mUnmutedSessionId)
      && Objects.equals(mUnmutedByUserId, that.mUnmutedByUserId)
      && Objects.equals(mUnmutedBySessionId, that.mUnmutedBySessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mUnmutedUserId, mUnmutedSessionId, mUnmutedByUserId,
      mUnmutedBySessionId);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    // The unmuted user and session take the plain user_id and session_id keys, while the acting
    // user and session use the unmuted_by_ prefix, so receivers tell the two apart only by key.
    encoded.putString("user_id", getUnmutedUserId());
    encoded.putString("session_id", getUnmutedSessionId());
    encoded.putString("unmuted_by_user_id", getRequestedByUserId());
    encoded.putString("unmuted_by_session_id", getUnmutedBySessionId());

    return encoded;
  }
}
