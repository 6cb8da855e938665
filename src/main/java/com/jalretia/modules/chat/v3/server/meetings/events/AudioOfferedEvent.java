/*
 * Immutable event naming the user and session that offered audio in a meeting. It has value
 * equality over all three ids and encodes them into a flat Container.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class AudioOfferedEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mOfferingUserId;
  private final String mOfferingSessionId;

  public AudioOfferedEvent(String meetingId, String offeringUserId, String offeringSessionId) {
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

  /**
   * All three ids must match. Nulls compare equal to nulls through Objects.equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    AudioOfferedEvent that = (AudioOfferedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
      Objects.equals(mOfferingUserId, that.mOfferingUserId) &&
      Objects.equals(mOfferingSessionId, that.mOfferingSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mOfferingUserId, mOfferingSessionId);
  }

  /**
   * Emits meeting_id, user_id and session_id with no type key, so this payload has the same shape
   * as the left, kicked and disconnected events.
   */
  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getOfferingUserId());
    encoded.putString("session_id", getOfferingSessionId());
    return encoded;
  }

}
