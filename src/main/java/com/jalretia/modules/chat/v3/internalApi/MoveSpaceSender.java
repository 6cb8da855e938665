/*
 * Fills in the space-specific part of MoveRoomSender: the receiver api name, and a SpaceMetadataV6
 * built from the space's row, owners and subscriptions.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.modules.chat.v3.server.db.sql.AckMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;

import java.sql.SQLException;
import java.util.stream.Collectors;

import org.openzal.zal.Provisioning;

/**
 * Sends a space, without its channels, to the move_room_space_receiver of another server.
 */
public class MoveSpaceSender extends MoveRoomSender
{
  @Inject
  public MoveSpaceSender(
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    AckMessageStatements ackMessageStatements,
    InternalRequestRouter internalRequestRouter,
    Provisioning provisioning
  )
  {
    super(roomStatements, imMessageStatements, ackMessageStatements, internalRequestRouter, provisioning, "move_room_space_receiver");
  }

  @Override
  Container metadata(String roomId) throws SQLException
  {
    // The room is looked up as RoomType.Space only. A room id of another type, or an unknown id,
    // fails with RoomTypeNotFoundException before any request is sent.
    RoomStatements.RoomInfo info = mRoomStatements.getRoomInfo(roomId, RoomType.Space)
      .orElseThrow(() -> new RoomTypeNotFoundException(roomId));
    // A missing name goes out as an empty string. Topic, resource, domain and hash stay optional,
    // and each subscription detail row is wrapped in a MigrationSubscription.
    return new SpaceMetadataV6(
      roomId,
      info.getName().orElse(""),
      info.getTopic(),
      info.getResource(),
      mRoomStatements.getOwners(roomId),
      mRoomStatements.getSubscriptionsDetails(roomId).stream().map(MigrationSubscription::new).collect(Collectors.toList()),
      info.getDomain(),
      info.getHash()
    ).encode();
  }
}
