/*
 * Wraps one step of a room migration in an envelope tagged move_room_payload, so every message
 * carries the migration id next to the step's own container. decode checks the tag through
 * MoveRoomMessageFactory.checkType before it reads the two fields back.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

/**
 * One message of a migration: the migration id and the step's own payload.
 */
public class MoveRoomPayload implements ContainerEncoder
{
  private final String    mMigrationId;
  private final Container mPayload;

  public MoveRoomPayload(String migrationId, Container payload)
  {
    mMigrationId = migrationId;
    mPayload = payload;
  }

  public String getMigrationId()
  {
    return mMigrationId;
  }

  public Container getPayload()
  {
    return mPayload;
  }

  @Override
  public Container encode()
  {
    // The step container is nested whole under payload, so its own type key stays apart from the
    // envelope's type key.
    Container container = new ContainerImpl();
    container.putString("type", "move_room_payload");
    container.putString("migration_id", mMigrationId);
    container.putContainer("payload", mPayload);
    return container;
  }

  static MoveRoomPayload decode(Container container)
  {
    MoveRoomMessageFactory.checkType(container, "move_room_payload");
    return new MoveRoomPayload(container.getString("migration_id"), container.getContainer("payload"));
  }
}
