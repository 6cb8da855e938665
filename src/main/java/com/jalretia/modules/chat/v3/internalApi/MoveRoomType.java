/*
 * Maps a chat RoomType onto the move protocol's room kinds. Any RoomType other than Group, Space
 * or Channel is rejected with an IllegalArgumentException that names the type.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.modules.chat.v3.server.events.RoomType;

/**
 * The kinds of room the move protocol transfers.
 */
public enum MoveRoomType
{
  GROUP,
  SPACE,
  CHANNEL;

  public static MoveRoomType fromRoomType(RoomType roomType)
  {
    switch( roomType )
    {
      case Group:
        return GROUP;
      case Space:
        return SPACE;
      case Channel:
        return CHANNEL;
      default:
        throw new IllegalArgumentException("A room of type " + roomType + " can't be moved");
    }
  }
}
