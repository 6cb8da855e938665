/*
 * Immutable event announcing that a user session offered its screen in a meeting, holding the
 * meeting, offering user and offering session ids. encode writes them as meeting_id, user_id and
 * session_id, and equals and hashCode cover the same three ids.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class ScreenOfferedEvent implements ContainerEncoder {
  private final String mMeetingId;
  private final String mOfferingUserId;
  private final String mOfferingSessionId;

  public ScreenOfferedEvent(String meetingId, String offeringUserId, String offeringSessionId) {
    mMeetingId = meetingId;
    mOfferingUserId = offeringUserId;
    mOfferingSessionId = offeringSessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getOfferingUserId() {
    return mOfferingUserId;
  }

  public String getOfferingSessionId() {
    return mOfferingSessionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass equality means an instance of any subclass is never equal to this type, and the
    // null test guards the getClass call on o.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ScreenOfferedEvent that = (ScreenOfferedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) && Objects.equals(mOfferingUserId, that.mOfferingUserId)
      && Objects.equals(mOfferingSessionId, that.mOfferingSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mOfferingUserId, mOfferingSessionId);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    // The offering user and session are written under the plain user_id and session_id keys.
    encoded.putString("user_id", getOfferingUserId());
    encoded.putString("session_id", getOfferingSessionId());
    return encoded;
  }
}
