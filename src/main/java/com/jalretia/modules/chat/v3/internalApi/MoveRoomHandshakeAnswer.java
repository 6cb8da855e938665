/*
 * The receiver's reply to a handshake: one migration id for the room and one for each child
 * channel, with an empty child list for a group. It is encoded under type
 * "move_room_handshake_answer" and decoded only from that type.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The ids the receiving server gave a migration: one for the room, one for each of its channels.
 */
public class MoveRoomHandshakeAnswer implements ContainerEncoder
{
  private final String             mMigrationId;
  private final Collection<String> mChildrenMigrationIds;

  MoveRoomHandshakeAnswer(String migrationId, Collection<String> childrenMigrationIds)
  {
    mMigrationId = migrationId;
    mChildrenMigrationIds = childrenMigrationIds;
  }

  public String getMigrationId()
  {
    return mMigrationId;
  }

  public Collection<String> getChildrenMigrationIds()
  {
    return mChildrenMigrationIds;
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("type", "move_room_handshake_answer");
    container.putString("migration_id", mMigrationId);
    // The child ids are written as a string list in iteration order.
    container.putListString("children_migration_ids", mChildrenMigrationIds);
    return container;
  }

  static MoveRoomHandshakeAnswer decode(Container container)
  {
    MoveRoomMessageFactory.checkType(container, "move_room_handshake_answer");
    List<String> children = new ArrayList<>();
    // Copies each id, in order, into a new list owned by the answer.
    container.getListString("children_migration_ids").forEach(children::add);
    return new MoveRoomHandshakeAnswer(container.getString("migration_id"), children);
  }
}
