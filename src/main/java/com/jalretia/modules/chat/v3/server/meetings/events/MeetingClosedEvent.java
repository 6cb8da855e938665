/*
 * Immutable event that names a closed meeting by id and encodes it as a one-key Container.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class MeetingClosedEvent implements ContainerEncoder {

  private final String mMeetingId;

  public MeetingClosedEvent(String meetingId) {
    mMeetingId = meetingId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  /**
   * Equality rests on the meeting id alone, so two events for the same meeting are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    MeetingClosedEvent that = (MeetingClosedEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId);
  }

  /**
   * Only "meeting_id" is written, with no type key.
   */
  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    return encoded;
  }

}
