/*
 * Each part of the transfer is read from the local database in pages through a ChunkReader lambda.
 * GenericMoveRoomUtils, or the record's own encode, turns each row into a container. send wraps
 * that container in a MoveRoomPayload carrying the migration id and routes it to the destination
 * api whose name the subclass gives. A subclass supplies only that name and the metadata.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.modules.chat.operations.MoveRoomFeedback;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.db.sql.AckMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Sending side of a room migration: the metadata message, then the mutes, the clears, the
 * messages and the acks of the room in chunks, each list closed by its end marker. The first error
 * the receiving server answers with stops the transfer and is returned.
 */
abstract class MoveRoomSender
{
  /**
   * Rows per page and per bulk message. A page shorter than this is taken as the last one, which
   * saves a read that would come back empty.
   */
  private static final int sChunkSize = 500;

  /**
   * Package-private, unlike the other statements, because subclasses read the room row and its
   * members through it when they build the metadata.
   */
  final RoomStatements              mRoomStatements;
  private final ImMessageStatements  mImMessageStatements;
  private final AckMessageStatements mAckMessageStatements;
  private final InternalRequestRouter mInternalRequestRouter;
  private final Provisioning          mProvisioning;
  private final String                mApiName;

  MoveRoomSender(
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    AckMessageStatements ackMessageStatements,
    InternalRequestRouter internalRequestRouter,
    Provisioning provisioning,
    String apiName
  )
  {
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mAckMessageStatements = ackMessageStatements;
    mInternalRequestRouter = internalRequestRouter;
    mProvisioning = provisioning;
    mApiName = apiName;
  }

  /**
   * Builds the first message of the migration for the room. Its SQLException leaves move before
   * any request is sent.
   */
  abstract Container metadata(String roomId) throws SQLException;

  public Optional<InternalApiError> move(
    GenericOperationStopper operationStopper,
    MoveRoomFeedback moveRoomFeedback,
    FeedbackProviderImpl feedbackProvider,
    String migrationId,
    String roomId,
    Server destination
  ) throws ServiceUnavailableException, TimeoutError, StoppedByUserError, SQLException, UnknownInternalApiException
  {
    Optional<InternalApiError> error = send(migrationId, destination, metadata(roomId));
    if( error.hasValue() )
    {
      return error;
    }
    // Every read passes the same chunk size and a growing offset, so the bulk loop pages through
    // this room's mute rows.
    error = sendBulk(operationStopper, feedbackProvider, migrationId, destination, "migration_mute_bulk",
      GenericMoveRoomUtils.MUTES, moveRoomFeedback::addNumMutesMoved,
      offset -> mRoomStatements.listMutedTableForConversation(roomId, Optional.of(sChunkSize), Optional.of(offset))
        .stream().map(GenericMoveRoomUtils::encodeMute).collect(Collectors.toList()));
    if( error.hasValue() )
    {
      return error;
    }
    error = sendBulk(operationStopper, feedbackProvider, migrationId, destination, "migration_clear_conversation_bulk",
      GenericMoveRoomUtils.CLEARS, moveRoomFeedback::addNumClearsMoved,
      offset -> mRoomStatements.listClearConversationsRecordsForConversation(roomId, Optional.of(sChunkSize), Optional.of(offset))
        .stream().map(record -> record.encode()).collect(Collectors.toList()));
    if( error.hasValue() )
    {
      return error;
    }
    // An empty sender reads the messages of every sender in the room, and MostRecentLast sorts
    // them oldest first, so offset paging walks the history in send order.
    error = sendBulk(operationStopper, feedbackProvider, migrationId, destination, "migration_message_bulk",
      GenericMoveRoomUtils.MESSAGES, moveRoomFeedback::addNumMessagesMoved,
      offset -> mImMessageStatements.query("", roomId, Optional.empty(), Optional.empty(), Optional.of(sChunkSize),
          Optional.of(offset), Optional.empty(), Optional.empty(), Optional.of(ImMessageStatements.Sort.MostRecentLast))
        .stream().map(GenericMoveRoomUtils::encodeMessage).collect(Collectors.toList()));
    if( error.hasValue() )
    {
      return error;
    }
    return sendBulk(operationStopper, feedbackProvider, migrationId, destination, "migration_ack_bulk",
      GenericMoveRoomUtils.ACKS, moveRoomFeedback::addNumAcksMoved,
      offset -> mAckMessageStatements.getAcks("", roomId, Optional.of(sChunkSize), Optional.of(offset))
        .stream().map(GenericMoveRoomUtils::encodeAck).collect(Collectors.toList()));
  }

  /**
   * Lets the page-reading lambdas throw SQLException, which the java.util.function interfaces do
   * not allow.
   */
  private interface ChunkReader
  {
    List<Container> read(int offset) throws SQLException;
  }

  private Optional<InternalApiError> sendBulk(
    GenericOperationStopper operationStopper,
    FeedbackProviderImpl feedbackProvider,
    String migrationId,
    Server destination,
    String type,
    String key,
    IntConsumer moved,
    ChunkReader reader
  ) throws ServiceUnavailableException, TimeoutError, StoppedByUserError, SQLException, UnknownInternalApiException
  {
    int offset = 0;
    List<Container> chunk = reader.read(offset);
    // Worked case with 1200 rows: the pages at offsets 0 and 500 hold 500 rows each and the page
    // at 1000 holds 200. That page is short, so three chunk messages go out and no further read is
    // made. With no rows at all, only the end marker is sent.
    while( !chunk.isEmpty() )
    {
      // The stopper is consulted once per chunk, before the chunk is sent.
      operationStopper.checkIfOperationIsStopping();
      Container payload = new ContainerImpl();
      payload.putString("type", type);
      payload.putListContainer(key, new ArrayList<>(chunk));
      Optional<InternalApiError> error = send(migrationId, destination, payload);
      if( error.hasValue() )
      {
        return error;
      }
      // Counters grow only after the destination accepted the chunk, so the reported totals never
      // include a chunk that came back with an error.
      moved.accept(chunk.size());
      feedbackProvider.update();
      offset += chunk.size();
      chunk = chunk.size() < sChunkSize ? new ArrayList<>() : reader.read(offset);
    }
    Container end = new ContainerImpl();
    // The end marker's type is the bulk type with an end_ prefix, for example
    // end_migration_ack_bulk. Its answer becomes the result of the whole bulk part.
    end.putString("type", "end_" + type);
    return send(migrationId, destination, end);
  }

  private Optional<InternalApiError> send(String migrationId, Server destination, Container payload)
    throws ServiceUnavailableException, TimeoutError, UnknownInternalApiException
  {
    // The request names this server as source and the destination by name. Only the error part of
    // the answer is kept, and an empty Optional means the step was accepted.
    return mInternalRequestRouter.processRequest(
      new InternalRequest(
        mProvisioning.getLocalServer().getName(),
        destination.getName(),
        6,
        mApiName,
        new MoveRoomPayload(migrationId, payload).encode()
      )
    ).getError();
  }
}
