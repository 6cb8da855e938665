/*
 * Immutable event recording that one user session in a meeting was muted by another, carrying five
 * ids: the meeting, the muted user and session, and the user and session that did the muting.
 * encode maps them into a new Container, and equals and hashCode compare all five ids, allowing
 * nulls.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class UserMutedEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mMutedUserId;
  private final String mMutedSessionId;
  private final String mMutedByUserId;
  private final String mMutedBySessionId;

  public UserMutedEvent(String meetingId, String mutedUserId, String mutedSessionId,
    String mutedByUserId, String mutedBySessionId) {
    mMeetingId = meetingId;
    mMutedUserId = mutedUserId;
    mMutedSessionId = mutedSessionId;
    mMutedByUserId = mutedByUserId;
    mMutedBySessionId = mutedBySessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getMutedUserId() {
    return mMutedUserId;
  }

  public String getMutedSessionId() {
    return mMutedSessionId;
  }

  public String getMutedByUserId() {
    return mMutedByUserId;
  }

  public String getMutedBySessionId() {
    return mMutedBySessionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // Only the exact class passes this check, so subclass instances are never equal, and null is
      // rejected before the cast.
      return false;
    }
    UserMutedEvent that = (UserMutedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId)
      && Objects.equals(mMutedUserId, that.mMutedUserId)
      && Objects.equals(mMutedSessionId, that.mMutedSessionId)
      && Objects.equals(mMutedByUserId, that.mMutedByUserId)
      && Objects.equals(mMutedBySessionId, that.mMutedBySessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mMutedUserId, mMutedSessionId, mMutedByUserId, mMutedBySessionId);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    // The muted user and session use the plain user_id and session_id keys, while the acting user
    // and session get the muted_by_ prefix; swapping these would reverse who muted whom for
    // readers.
    encoded.putString("user_id", getMutedUserId());
    encoded.putString("session_id", getMutedSessionId());
    encoded.putString("muted_by_user_id", getMutedByUserId());
    encoded.putString("muted_by_session_id", getMutedBySessionId());

    return encoded;
  }
}
