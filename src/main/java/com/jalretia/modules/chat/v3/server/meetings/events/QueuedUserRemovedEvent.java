/*
 * Immutable event for a user removed from a room's queue, keeping the room id and user id. The
 * pair defines equality and hash code, and encode places them under room_id and user_id in a new
 * Container.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class QueuedUserRemovedEvent implements ContainerEncoder {

  private final String mRoomId;
  private final String mUserId;

  public QueuedUserRemovedEvent(String roomId, String userId) {
    this.mRoomId = roomId;
    this.mUserId = userId;
  }

  public String getRoomId() {
    return mRoomId;
  }

  public String getUserId() {
    return mUserId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof QueuedUserRemovedEvent)) return false;
    QueuedUserRemovedEvent that = (QueuedUserRemovedEvent) o;
    // Because the type check uses instanceof, a subclass instance with the same two ids also
    // counts as equal.
    return Objects.equals(mRoomId, that.mRoomId) && Objects.equals(mUserId, that.mUserId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mRoomId, mUserId);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("room_id", getRoomId());
    encoded.putString("user_id", getUserId());
    return encoded;
  }
}
