/*
 * Handles the receiving side of a group-room move as a series of internal requests that share one
 * MoveGroupContext, found by the migration id in each payload. execute decodes the payload, looks
 * up the context and dispatches on its state. The order is metadata first, then mute, message and
 * ack bulks, each closed by its own end marker, and finally the takeover. Every insert goes
 * through the database connection held by the context, and only the takeover commits it and
 * registers the room under the local server. A failed step, an unexpected message type or any
 * request after completion moves the context to ERROR.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.db.sql.AckMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Progress for each migration is kept in the MoveGroupContext returned by the context manager, not
 * in this object's fields, which are all final injected collaborators.
 */
@TeamInternalApi(
        name = "move_room_group_receiver",
        since = 3
)
class MoveGroupReceiverV3 implements InternalApi {
  /**
   * The context must already exist for the migration id before the first request arrives;
   * otherwise execute answers MIGRATION_NOT_INITIALIZED.
   */
  private final MoveRoomContextManager mMoveRoomContextManager;
  /**
   * Supplies one decoder per payload kind: the outer wrapper, group metadata and the takeover
   * message.
   */
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final RoomStatements mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final AckMessageStatements mAckMessageStatements;
  /**
   * Used only during the takeover, to move the room's registration from the sending server to this
   * one.
   */
  private final ClusterResolver mClusterResolver;
  private final Provisioning mProvisioning;
  private final EventRouter mEventRouter;
  /**
   * Passed into the room hash computation in parseMetadata.
   */
  private final Clock mClock;

  @Inject
  public MoveGroupReceiverV3(
      MoveRoomContextManager moveRoomContextManager,
      MoveRoomMessageFactory moveRoomMessageFactory,
      RoomStatements roomStatements,
      ImMessageStatements imMessageStatements,
      AckMessageStatements ackMessageStatements,
      ClusterResolver clusterResolver,
      Provisioning provisioning,
      EventRouter eventRouter,
      Clock clock
  ) {
    mMoveRoomContextManager = moveRoomContextManager;
    mMoveRoomMessageFactory = moveRoomMessageFactory;
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mAckMessageStatements = ackMessageStatements;
    mClusterResolver = clusterResolver;
    mProvisioning = provisioning;
    mEventRouter = eventRouter;
    mClock = clock;
  }

  @Override
  public InternalAnswer execute(InternalRequest request) {
    // Declared outside the try so the catch can mark the context ERROR when a later decode fails.
    // If the outer wrapper itself fails to decode, the Optional stays empty and no context is
    // touched.
    Optional<MoveGroupContext> optMoveContext = Optional.empty();
    try {
      MoveRoomPayload payloadWrapper = mMoveRoomMessageFactory
          .forTypeMoveRoomPayload()
          .decode(request.getBody());
      optMoveContext = mMoveRoomContextManager
          .getGroupContext(payloadWrapper.getMigrationId());
      // With no context there is nothing to move to ERROR, so this reply leaves no state behind.
      if (!optMoveContext.hasValue())
      {
        return request.answer(
            new InternalApiError(
                MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(),
                new ContainerImpl(),
                "The migrationId " + payloadWrapper.getMigrationId() +
                    " was not found on this server"
            )
        );
      }
      MoveGroupContext moveContext = optMoveContext.get();
      // Every case returns, including every branch of the inner switches, so no case falls through
      // into the next one.
      switch (moveContext.getState()) {
        case METADATA: {
          InternalAnswer metadataAnswer = parseMetadata(request, payloadWrapper, moveContext);
          // Success is judged by the answer having a body. A body-less answer, such as the SQL
          // error path in parseMetadata, sends the context to ERROR.
          metadataAnswer.getBody().ifPresentOrElse(body -> moveContext.setState(MoveGroupProgressState.BULK_MUTE),
              () -> moveContext.setState(MoveGroupProgressState.ERROR));
          return metadataAnswer;
        }
        case BULK_MUTE: {
          // A payload without a "type" field reads as the empty string and so lands in the default
          // branch as an unexpected message.
          String receivedMessageType = payloadWrapper.getPayload()
              .optString("type", "");
          switch (receivedMessageType) {
            // Any number of mute bulks may arrive; the state stays BULK_MUTE until the end marker,
            // and a successful bulk changes nothing.
            case "migration_mute_bulk":
              InternalAnswer muteAnswer = GenericMoveRoomUtils.parseMutes(
                  mMoveRoomMessageFactory, mRoomStatements, request,
                  payloadWrapper, moveContext.getConnection()
              );
              muteAnswer.getBody().ifPresentOrElse(body -> {},
                  () -> moveContext.setState(MoveGroupProgressState.ERROR));
              return muteAnswer;
            case "end_migration_mute_bulk":
              // The end marker only advances the state. It carries no data, and an empty mute
              // phase is accepted.
              moveContext.setState(MoveGroupProgressState.BULK_MESSAGES);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                  new InternalApiError(
                      MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                      new ContainerImpl(),
                      "The message type " + receivedMessageType
                          + " was not expected at this time of the move group protocol. " +
                          "The accepted values in this step (" + MoveGroupProgressState.BULK_MUTE + ") are "
                          + "migration_mute_bulk" + " or "
                          + "end_migration_mute_bulk"
                  )
              );
          }
        }
        case BULK_MESSAGES: {
          String receivedMessageType = payloadWrapper.getPayload()
              .optString("type", "");
          switch (receivedMessageType) {
            case "migration_message_bulk":
              // Same pattern as the mute phase, but the messages are written through the V2 bulk
              // parser using the context's shared connection.
              InternalAnswer messageAnswer = GenericMoveRoomUtils.parseMessageBulkV2(
                  mMoveRoomMessageFactory, mImMessageStatements, request,
                  payloadWrapper, moveContext.getConnection()
              );
              messageAnswer.getBody().ifPresentOrElse(body -> {},
                  () -> moveContext.setState(MoveGroupProgressState.ERROR));
              return messageAnswer;
            case "end_migration_message_bulk":
              moveContext.setState(MoveGroupProgressState.BULK_ACKS);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                  new InternalApiError(
                      MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                      new ContainerImpl(),
                      "The message type " + receivedMessageType
                          + " was not expected at this time of the move group protocol. " +
                          "The accepted values in this step (" + MoveGroupProgressState.BULK_MESSAGES + ") are "
                          + "migration_message_bulk" + " or "
                          + "end_migration_message_bulk"
                  )
              );
          }
        }
        case BULK_ACKS: {
          String receivedAckType = payloadWrapper.getPayload()
              .optString("type", "");
          switch (receivedAckType) {
            case "migration_ack_bulk":
              InternalAnswer ackAnswer = GenericMoveRoomUtils.parseAckBulk(
                  mMoveRoomMessageFactory, mAckMessageStatements, request,
                  payloadWrapper, moveContext.getConnection()
              );
              ackAnswer.getBody().ifPresentOrElse(body -> {},
                  () -> moveContext.setState(MoveGroupProgressState.ERROR));
              return ackAnswer;
            case "end_migration_ack_bulk":
              // After the acks end, the next request must be the takeover message.
              moveContext.setState(MoveGroupProgressState.TAKEOVER);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                  new InternalApiError(
                      MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                      new ContainerImpl(),
                      "The message type " + receivedAckType
                          + " was not expected at this time of the move group protocol. " +
                          "The accepted values in this step (" + MoveGroupProgressState.BULK_ACKS + ") are "
                          + "migration_ack_bulk" + " or "
                          + "end_migration_ack_bulk"
                  )
              );
          }
        }
        case TAKEOVER: {
          // Only a takeover answer with a body ends the protocol in END.
          InternalAnswer takeoverAnswer = execTakeover(request, payloadWrapper, moveContext);
          takeoverAnswer.getBody().ifPresentOrElse(body -> moveContext.setState(MoveGroupProgressState.END),
              () -> moveContext.setState(MoveGroupProgressState.ERROR));
          return takeoverAnswer;
        }
        case END:
          // A request after a successful takeover turns the finished context into ERROR. For
          // example, a duplicated takeover message would mark an already committed move as failed.
          moveContext.setState(MoveGroupProgressState.ERROR);
          return request.answer(
              new InternalApiError(
                  MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The current migration id " + payloadWrapper.getMigrationId() +
                      " already terminated, and now it is in a failed state"
              )
          );
        case ERROR:
        default:
          // ERROR is terminal: every later request for this migration id gets this error, and the
          // state is rewritten to ERROR again.
          moveContext.setState(MoveGroupProgressState.ERROR);
          return request.answer(
              new InternalApiError(
                  MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The current migration id " + payloadWrapper.getMigrationId() +
                      " for this move group has end up in a " + MoveGroupProgressState.ERROR + " state"
              )
          );
      }
    }
    catch (ContainerDecoderException ex)
    {
      // A decode failure at any inner step, such as parseMetadata or the takeover decode, aborts
      // the migration once the context is known.
      optMoveContext.ifPresent(errorContext -> errorContext.setState(MoveGroupProgressState.ERROR));
      return request.answer(
          new InternalApiError(
              MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(),
              "An unexpected message for the move_room_group_receiver internal API protocol was received. " +
                  "You must follow the protocol described in the documentation."
          )
      );
    }
  }

  /**
   * Commits the transaction that all earlier steps filled, then moves the room's cluster
   * registration from the sending server to this one and notifies other servers. On a commit
   * failure it restores the old registration and rolls back.
   */
  private InternalAnswer execTakeover(
      InternalRequest request,
      MoveRoomPayload payloadWrapper,
      MoveGroupContext moveContext
  ) throws ContainerDecoderException {

    // The decoded value is discarded; the decode only checks that the payload is a takeover
    // message and throws ContainerDecoderException otherwise.
    mMoveRoomMessageFactory
        .forTypeMigrationTakeover()
        .decode(payloadWrapper.getPayload());

    DbHelper.DbConnection dbConnection = moveContext.getConnection();

    // The room id is stored by parseMetadata, so it is missing only if the metadata step never ran
    // on this context. The check happens before any cluster change or commit.
    String roomId = moveContext.getRoomId()
        .orElseThrow(() ->
            new IllegalStateException(
                "A room id has not been set in the current group context, " +
                    "but it is mandatory to update the whole cluster status. " +
                    "Aborting the move operation before committing in the database"
            )
        );

    // The name is resolved before the room is removed, so that the same name can be re-added on
    // both the success path and the failure path.
    String roomName = mClusterResolver.resolveRoomName(roomId).orElseThrow(() ->
        new IllegalStateException(
            "The room should exists and have a name, but it was not found. " +
                "The move operation is inconsistent!"
        )
    );
    try {
      // The room is unregistered from the sending server before the commit. If the commit then
      // throws, the catch below adds it back under that server.
      mClusterResolver.removeRoom(
          roomId,
          Optional.empty(),
          request.getFromServer()
      );
      // Commits everything inserted since the metadata step: group, subscriptions, mutes, messages
      // and acks.
      dbConnection.commitAndClose();
      mClusterResolver.addRoom(
          roomId,
          roomName,
          Optional.empty(), //TODO checkme: is it ok to set this as empty?
          mProvisioning.getLocalServer().getName()
      );
      // If this throws ServiceUnavailableException, the commit and local registration have already
      // happened, so the handler below only logs a warning.
      TeamInternalUtils.notifyTakeOver(
          Optional.empty(),
          roomId,
          this.mProvisioning,
          this.mEventRouter
      );
      // Marks that the context's connection has been finished, so whatever later handles the
      // context can tell the transaction is no longer open.
      moveContext.setCommitted(true);
      //if this notify fails, the move operation is still successful,
      //even if the other servers will not see the status correctly
    } catch (SQLException ex)
    {
      // Restores the registration removed above, pointing back to the sending server, because this
      // server's data was not committed.
      mClusterResolver.addRoom(
          roomId,
          roomName,
          Optional.empty(), //TODO checkme: is it ok to set this as empty?
          request.getFromServer()
      );
      try {
        dbConnection.rollbackAndClose();
        moveContext.setCommitted(true);
      } catch (SQLException rollbackEx)
      {
        // A rollback failure returns its own error before the state is set on the next lines.
        // execute then sets ERROR because the answer it gets back has no body.
        return GenericMoveRoomUtils.handleSQLException(
            request,
            rollbackEx,
            "There was an error when trying to rollback a failed commit attempt during the takeover " +
                "for migration id: " + payloadWrapper.getMigrationId()
        );
      }
      moveContext.setState(MoveGroupProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(
          request,
          ex,
          "Finalizing the move room for migration id "
              + payloadWrapper.getMigrationId() +
              " failed."
      );
    }
    catch (ServiceUnavailableException ex)
    {
      // Only the notification after the commit throws this, so the room stays registered here. A
      // warning is logged and the takeover is still acknowledged.
      ZELog.chat.warn(
          "The move group " + payloadWrapper.getMigrationId() + " completed successfully, " +
              "however the new room update failed to be performed correctly, " +
              "hence the other servers will not see the new room location correctly." +
              System.lineSeparator() +
              ZEUtils.exceptionToString(ex)
      );
    }
    return request.answer(new MoveRoomAck());
  }

  /**
   * Decodes the group metadata and inserts the group row and its subscriptions through the
   * context's connection, without committing. It also records the room id that the takeover later
   * needs.
   */
  private InternalAnswer parseMetadata(
      InternalRequest request,
      MoveRoomPayload payloadWrapper,
      MoveGroupContext moveContext
  ) throws ContainerDecoderException {
    GroupMetadata metadata = mMoveRoomMessageFactory
        .forTypeGroupMetadata()
        .decode(payloadWrapper.getPayload());
    // Stored before any insert, so the room id is set even when the inserts below fail.
    moveContext.setRoomId(Optional.of(metadata.getAddress()));
    DbHelper.DbConnection dbConnection = moveContext.getConnection();
    try {
      final String roomHash = TeamUtils.encodeUuidHash(
          metadata.getAddress(),
          mClock
      );
      String[] split = metadata.getAddress().split("@");
      Optional<String> domainName;
      if (
          split.length == 2
              && this.mProvisioning.getDomainByName(split[1]) != null
      )
      {
        domainName = Optional.of( split[1] );
      } else {
        // The fallback takes the domain of the first subscriber whose user id resolves to an
        // account. Subscribers that cannot be resolved are skipped.
        domainName = Optional.of(metadata.getSubscriptions().stream().map(MigrationSubscription::getUserId)
            .map(mProvisioning::getAccountById)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null))
            .map(Account::getDomainName);
      }
      // The owners are copied into a new ArrayList before being passed to the statement.
      mRoomStatements.insertGroup(
          dbConnection,
          metadata.getAddress(),
          Optional.of(metadata.getTopic()),
          Optional.of(metadata.getPicture()),
          Optional.of(metadata.getImageUpdate()),
          new ArrayList<>( metadata.getOwners() ),
          domainName,
          Optional.of(roomHash)
      );
    } catch (SQLException ex) {
      // Sets ERROR directly; execute also sets ERROR when the returned answer has no body.
      moveContext.setState(MoveGroupProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(
          request,
          ex,
          "Impossible to insert group with address " + metadata.getAddress() +
              ". Migration Id: " + payloadWrapper.getMigrationId()
      );
    }
    // The first failing subscription stops the loop and returns an error. Rows already inserted
    // stay in the uncommitted connection.
    for (MigrationSubscription subscription : metadata.getSubscriptions()) {
      try {
        mRoomStatements.insertSubscription(
            dbConnection,
            subscription.getRoomAddress(),
            subscription.getUserId(),
            subscription.getJoinedTimestamp(),
            subscription.getLeftTimestamp(),
            subscription.isBanned(),
            subscription.canAccessArchive(),
            subscription.isTemporary()
        );
      } catch (SQLException ex) {
        moveContext.setState(MoveGroupProgressState.ERROR);
        return GenericMoveRoomUtils.handleSQLException(
            request,
            ex,
            "Impossible to insert subscription for user " + subscription.getUserId() +
                " into group " + subscription.getRoomAddress() +
                ". Migration Id: " + payloadWrapper.getMigrationId()
        );
      }
    }
    // The ack's body moves the context to BULK_MUTE in execute.
    return request.answer(new MoveRoomAck());
  }
}
