package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

/**
 * Acknowledges a migration message that carries no data back.
 */
public class MoveRoomAck implements ContainerEncoder
{
  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("type", "move_room_ack");
    return container;
  }
}
