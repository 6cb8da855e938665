/*
 * Records that a session closed its webcam in a meeting, holding the meeting id, the closing user
 * id and the closing session id. Equality and hash code use all three fields, and encode writes
 * them under meeting_id, user_id and session_id.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class WebcamClosedEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mClosingUserId;
  private final String mClosingSessionId;

  public WebcamClosedEvent(
      String meetingId,
      String closingUserId,
      String closingSessionId
  ) {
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    WebcamClosedEvent that = (WebcamClosedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
        Objects.equals(mClosingUserId, that.mClosingUserId) &&
        Objects.equals(mClosingSessionId, that.mClosingSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mClosingUserId, mClosingSessionId);
  }

  @Override
  public Container encode() {
    // Unlike VideoInputOfferEvent, no type key is written, and the three keys match those of
    // WebcamOfferedEvent, so the payload alone does not tell the two apart.
    final Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getClosingUserId());
    encoded.putString("session_id", getClosingSessionId());
    return encoded;
  }
}
