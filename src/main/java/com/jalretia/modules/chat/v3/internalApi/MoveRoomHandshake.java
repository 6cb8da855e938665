/*
 * First message of a migration. It names the room type and how many child channel migrations the
 * receiver should open, is encoded under type "move_room_handshake", and is decoded only from that
 * type.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

/**
 * Opens a migration on the receiving server: the kind of room and how many channels follow it.
 */
public class MoveRoomHandshake implements ContainerEncoder
{
  private final MoveRoomType mRoomType;
  private final int          mChildren;

  public MoveRoomHandshake(MoveRoomType roomType, int children)
  {
    mRoomType = roomType;
    mChildren = children;
  }

  MoveRoomType getRoomType()
  {
    return mRoomType;
  }

  int getChildren()
  {
    return mChildren;
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("type", "move_room_handshake");
    // The type travels as its enum name; on decode, valueOf rejects any other name with
    // IllegalArgumentException, which the factory decoder wraps.
    container.putString("room_type", mRoomType.name());
    // Written as a long and read back with getInt.
    container.putLong("children", mChildren);
    return container;
  }

  static MoveRoomHandshake decode(Container container)
  {
    MoveRoomMessageFactory.checkType(container, "move_room_handshake");
    return new MoveRoomHandshake(MoveRoomType.valueOf(container.getString("room_type")), container.getInt("children"));
  }
}
