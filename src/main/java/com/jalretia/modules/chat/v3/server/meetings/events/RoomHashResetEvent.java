/*
 * Immutable event carrying a room id and the room's new hash, encoded under room_id and hash and
 * compared on both values.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class RoomHashResetEvent implements ContainerEncoder {

  private final String mRoomId;
  private final String mHash;

  public RoomHashResetEvent(String roomId, String hash) {
    this.mRoomId = roomId;
    this.mHash = hash;
  }

  public String getRoomId() {
    return mRoomId;
  }

  public String getHash() {
    return mHash;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RoomHashResetEvent)) return false;
    RoomHashResetEvent that = (RoomHashResetEvent) o;
    // Unlike hashCode, which goes through Objects.hash, this calls equals on this event's own
    // fields directly, so it requires mRoomId and mHash to be non-null; the other event's fields
    // may be null.
    return mRoomId.equals(that.mRoomId) && mHash.equals(that.mHash);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mRoomId, mHash);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("room_id", getRoomId());
    encoded.putString("hash", getHash());
    return encoded;
  }
}
