/*
 * Immutable event for a member session removed from a meeting by someone else, identified by
 * meeting, user and session ids.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class MeetingMemberKickedEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mKickedUserId;
  private final String mKickedSessionId;

  public MeetingMemberKickedEvent(String meetingId, String kickedUserId, String kickedSessionId) {
    mMeetingId = meetingId;
    mKickedUserId = kickedUserId;
    mKickedSessionId = kickedSessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getKickedUserId() {
    return mKickedUserId;
  }

  public String getKickedSessionId() {
    return mKickedSessionId;
  }

  /**
   * Value equality over all three ids, consistent with hashCode below.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    MeetingMemberKickedEvent that = (MeetingMemberKickedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
      Objects.equals(mKickedUserId, that.mKickedUserId) &&
      Objects.equals(mKickedSessionId, that.mKickedSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mKickedUserId, mKickedSessionId);
  }

  /**
   * The payload has the same three keys as the left and disconnected events, with no type key;
   * only the class tells them apart.
   */
  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getKickedUserId());
    encoded.putString("session_id", getKickedSessionId());
    return encoded;
  }

}
