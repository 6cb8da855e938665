/*
 * Immutable event naming a room whose queue was closed; encode emits only its room id under
 * room_id, and equality and hashing rest on that id alone.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class QueueClosedEvent implements ContainerEncoder {

  private final String mRoomId;

  public QueueClosedEvent(String roomId) {
    this.mRoomId = roomId;
  }

  public String getRoomId() {
    return mRoomId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // instanceof is false for null, so no separate null check is needed before the cast; it also
    // lets a subclass instance compare equal.
    if (!(o instanceof QueueClosedEvent)) {
      return false;
    }
    QueueClosedEvent that = (QueueClosedEvent) o;
    return Objects.equals(mRoomId, that.mRoomId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mRoomId);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("room_id", getRoomId());
    return encoded;
  }
}
