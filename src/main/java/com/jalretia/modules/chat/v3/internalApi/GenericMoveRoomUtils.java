/*
 * Holds the bulk steps shared by room migrations: mutes, clears, messages and acks. Each parse
 * method works in two phases. It first decodes every entry of one payload list, so a malformed
 * entry throws ContainerDecoderException before any row is written. It then writes the rows one by
 * one on the migration's connection, which it neither commits nor closes. A SQLException is logged
 * and answered as a DATABASE_ERROR through handleSQLException, while success is answered with
 * MoveRoomAck. The encode methods write the same keys the parsers read.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.AckMessage;
import com.jalretia.modules.chat.v3.server.ClearConversationRecord;
import com.jalretia.modules.chat.v3.server.ClearConversationRecordDecoder;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.MuteRecord;
import com.jalretia.modules.chat.v3.server.db.sql.AckMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The bulk steps shared by every room migration: each bulk message carries a list of rows, which
 * the receiving server writes on the migration's connection, and the sending server builds here.
 */
class GenericMoveRoomUtils
{
  /**
   * Payload keys under which each bulk message carries its list of rows.
   */
  static final String MUTES    = "mutes";
  static final String CLEARS   = "clears";
  static final String MESSAGES = "messages";
  static final String ACKS     = "acks";

  /**
   * Logs the description with the full exception. It answers with the SQL state in the details,
   * where String.valueOf makes a null state "null", and the description plus the exception message
   * for reports.
   */
  static InternalAnswer handleSQLException(InternalRequest request, SQLException exception, String description)
  {
    ZELog.chat.err(description + System.lineSeparator() + ZEUtils.exceptionToString(exception));
    Container details = new ContainerImpl();
    details.putString("sql_state", String.valueOf(exception.getSQLState()));
    return request.answer(
      new InternalApiError(
        MoveErrorType.DATABASE_ERROR.toString(),
        details,
        description + System.lineSeparator() + exception.getMessage()
      )
    );
  }

  static InternalAnswer parseMutes(
    MoveRoomMessageFactory moveRoomMessageFactory,
    RoomStatements roomStatements,
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    DbHelper.DbConnection connection
  ) throws ContainerDecoderException
  {
    List<MuteRecord> mutes = new ArrayList<>();
    try
    {
      // getListContainer fails when the key is absent. That RuntimeException is rewrapped below,
      // together with any bad field or unknown target type.
      for( Container mute : payloadWrapper.getPayload().getListContainer(MUTES) )
      {
        mutes.add(new MuteRecord(
          mute.getString("user_id"),
          mute.getString("destination"),
          TargetType.fromString(mute.getString("target_type")),
          mute.getLong("muted_until")
        ));
      }
    }
    catch( RuntimeException e )
    {
      throw new ContainerDecoderException(payloadWrapper.getPayload(), MuteRecord.class, e);
    }
    try
    {
      for( MuteRecord mute : mutes )
      {
        // Rows are written in list order. If one insert fails, the rows already written stay on
        // the connection, because nothing here rolls them back.
        roomStatements.muteConversationUntil(connection, mute.getUserId(), mute.getDestination(), mute.getTargetType(), mute.getMutedUntil());
      }
    }
    catch( SQLException e )
    {
      return handleSQLException(request, e, "Unable to insert the mutes of migration " + payloadWrapper.getMigrationId());
    }
    return request.answer(new MoveRoomAck());
  }

  static InternalAnswer parseClears(
    MoveRoomMessageFactory moveRoomMessageFactory,
    RoomStatements roomStatements,
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    DbHelper.DbConnection connection
  ) throws ContainerDecoderException
  {
    List<ClearConversationRecord> clears = new ArrayList<>();
    ClearConversationRecordDecoder decoder = new ClearConversationRecordDecoder();
    // Decode failures come straight from ClearConversationRecordDecoder as
    // ContainerDecoderException, so this loop needs no wrapping.
    for( Container clear : payloadWrapper.getPayload().getListContainer(CLEARS) )
    {
      clears.add(decoder.decode(clear));
    }
    try
    {
      for( ClearConversationRecord clear : clears )
      {
        roomStatements.addClearedConversation(connection, clear.getUserId(), clear.getDestination(), clear.getTimestamp(), clear.getTargetType());
      }
    }
    catch( SQLException e )
    {
      return handleSQLException(request, e, "Unable to insert the cleared conversations of migration " + payloadWrapper.getMigrationId());
    }
    return request.answer(new MoveRoomAck());
  }

  /**
   * Version 1 messages: no deletion, reply or forward data.
   */
  static InternalAnswer parseMessageBulk(
    MoveRoomMessageFactory moveRoomMessageFactory,
    ImMessageStatements imMessageStatements,
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    DbHelper.DbConnection connection
  ) throws ContainerDecoderException
  {
    List<ImMessage> messages = new ArrayList<>();
    try
    {
      for( Container message : payloadWrapper.getPayload().getListContainer(MESSAGES) )
      {
        // The version 1 constructor takes no deleted, replied-to or forwarded-from values. A
        // version 1 payload therefore loses nothing even though encodeMessage writes those keys.
        messages.add(new ImMessage(
          message.getString("id"),
          message.getLong("sent_timestamp"),
          message.getLong("edit_timestamp"),
          EventType.fromShort((short) message.getInt("event_type")),
          TargetType.fromString(message.getString("target_type")),
          (short) message.getInt("index_status"),
          message.getString("sender"),
          message.getString("destination"),
          message.getString("text"),
          message.getString("reactions"),
          message.getString("type_extrainfo")
        ));
      }
    }
    catch( RuntimeException e )
    {
      throw new ContainerDecoderException(payloadWrapper.getPayload(), ImMessage.class, e);
    }
    return insertMessages(imMessageStatements, request, payloadWrapper, connection, messages);
  }

  /**
   * Version 2 reads the same keys as version 1, plus the required deleted flag and the two
   * optional message references, which encodeMessage omits when empty.
   */
  static InternalAnswer parseMessageBulkV2(
    MoveRoomMessageFactory moveRoomMessageFactory,
    ImMessageStatements imMessageStatements,
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    DbHelper.DbConnection connection
  ) throws ContainerDecoderException
  {
    List<ImMessage> messages = new ArrayList<>();
    try
    {
      for( Container message : payloadWrapper.getPayload().getListContainer(MESSAGES) )
      {
        messages.add(new ImMessage(
          message.getString("id"),
          message.getLong("sent_timestamp"),
          message.getLong("edit_timestamp"),
          EventType.fromShort((short) message.getInt("event_type")),
          TargetType.fromString(message.getString("target_type")),
          (short) message.getInt("index_status"),
          message.getString("sender"),
          message.getString("destination"),
          message.getBoolean("deleted"),
          MoveRoomMessageFactory.optString(message, "replied_to"),
          MoveRoomMessageFactory.optString(message, "forwarded_from"),
          message.getString("text"),
          message.getString("reactions"),
          message.getString("type_extrainfo")
        ));
      }
    }
    catch( RuntimeException e )
    {
      throw new ContainerDecoderException(payloadWrapper.getPayload(), ImMessage.class, e);
    }
    return insertMessages(imMessageStatements, request, payloadWrapper, connection, messages);
  }

  /**
   * Shared by both message versions so they insert and report failures the same way.
   */
  private static InternalAnswer insertMessages(
    ImMessageStatements imMessageStatements,
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    DbHelper.DbConnection connection,
    List<ImMessage> messages
  )
  {
    try
    {
      for( ImMessage message : messages )
      {
        imMessageStatements.insert(connection, message);
      }
    }
    catch( SQLException e )
    {
      return handleSQLException(request, e, "Unable to insert the messages of migration " + payloadWrapper.getMigrationId());
    }
    return request.answer(new MoveRoomAck());
  }

  /**
   * Each ack names its sender, destination, timestamp and acknowledged message id, the same keys
   * encodeAck writes.
   */
  static InternalAnswer parseAckBulk(
    MoveRoomMessageFactory moveRoomMessageFactory,
    AckMessageStatements ackMessageStatements,
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    DbHelper.DbConnection connection
  ) throws ContainerDecoderException
  {
    List<AckMessage> acks = new ArrayList<>();
    try
    {
      for( Container ack : payloadWrapper.getPayload().getListContainer(ACKS) )
      {
        acks.add(new AckMessage(
          ack.getString("sender"),
          ack.getString("destination"),
          ack.getLong("timestamp"),
          ack.getString("message_id")
        ));
      }
    }
    catch( RuntimeException e )
    {
      throw new ContainerDecoderException(payloadWrapper.getPayload(), AckMessage.class, e);
    }
    try
    {
      for( AckMessage ack : acks )
      {
        ackMessageStatements.insertAck(connection, ack);
      }
    }
    catch( SQLException e )
    {
      return handleSQLException(request, e, "Unable to insert the acks of migration " + payloadWrapper.getMigrationId());
    }
    return request.answer(new MoveRoomAck());
  }

  static Container encodeMute(MuteRecord mute)
  {
    Container container = new ContainerImpl();
    container.putString("user_id", mute.getUserId());
    container.putString("destination", mute.getDestination());
    // Target types travel by enum name and are read back with TargetType.fromString.
    container.putString("target_type", mute.getTargetType().name());
    container.putLong("muted_until", mute.getMutedUntil());
    return container;
  }

  /**
   * Always writes the version 2 shape, so every key either message parser reads is present.
   */
  static Container encodeMessage(ImMessage message)
  {
    Container container = new ContainerImpl();
    container.putString("id", message.getId());
    container.putLong("sent_timestamp", message.getSentTimestamp());
    container.putLong("edit_timestamp", message.getEditTimestamp());
    container.putLong("event_type", message.getEventType().toShort());
    container.putString("target_type", message.getTargetType().name());
    // The short index status is written as a long and read back by the parsers with getInt and a
    // cast to short.
    container.putLong("index_status", message.getIndexStatus());
    container.putString("sender", message.getSender());
    container.putString("destination", message.getDestination());
    container.putBoolean("deleted", message.isDeleted());
    message.getRepliedTo().ifPresent(id -> container.putString("replied_to", id));
    message.getForwardedFrom().ifPresent(id -> container.putString("forwarded_from", id));
    container.putString("text", message.getText());
    container.putString("reactions", Optional.of(message.getReactions()).orElse(""));
    container.putString("type_extrainfo", Optional.of(message.getTypeExtrainfo()).orElse(""));
    return container;
  }

  static Container encodeAck(AckMessage ack)
  {
    Container container = new ContainerImpl();
    container.putString("sender", ack.getSender());
    container.putString("destination", ack.getDestination());
    container.putLong("timestamp", ack.getTimestamp());
    container.putString("message_id", ack.getMessageId());
    return container;
  }
}
