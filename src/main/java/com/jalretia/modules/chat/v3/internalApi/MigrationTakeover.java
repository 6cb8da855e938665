package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

/**
 * Asks the receiving server to take the migrated room over and commit it.
 */
public class MigrationTakeover implements ContainerEncoder
{
  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("type", "migration_takeover");
    return container;
  }

  static MigrationTakeover decode(Container container)
  {
    MoveRoomMessageFactory.checkType(container, "migration_takeover");
    return new MigrationTakeover();
  }
}
