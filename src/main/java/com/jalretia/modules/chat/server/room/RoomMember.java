package com.jalretia.modules.chat.server.room;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.status.Status;

/**
 * A member of a room: its own address, its address inside the room, and its presence there.
 */
public interface RoomMember
{
  SpecificAddress getOriginalAddress();

  SpecificAddress getRoomAddress();

  Status getStatus();
}
