/*
 * Announces that a user's session has offered its webcam in a meeting, holding the meeting id and
 * the offering user and session ids. All three fields take part in equals and hashCode, and encode
 * maps them to meeting_id, user_id and session_id.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class WebcamOfferedEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mOfferingUserId;
  private final String mOfferingSessionId;

  public WebcamOfferedEvent(
      String meetingId,
      String offeringUserId,
      String offeringSessionId
  ) {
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The class check above excludes subclasses, so only two WebcamOfferedEvent instances whose
    // three fields match, nulls included, are equal.
    WebcamOfferedEvent that = (WebcamOfferedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
        Objects.equals(mOfferingUserId, that.mOfferingUserId) &&
        Objects.equals(mOfferingSessionId, that.mOfferingSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mOfferingUserId, mOfferingSessionId);
  }

  @Override
  public Container encode() {
    // No type key is added here, unlike the video input offer.
    final Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getOfferingUserId());
    encoded.putString("session_id", getOfferingSessionId());
    return encoded;
  }
}
