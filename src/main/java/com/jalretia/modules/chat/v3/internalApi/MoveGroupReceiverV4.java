/*
 * Receives a group room moved from another server, one request at a time, and rebuilds it in the
 * local database. execute decodes each request, finds the MoveGroupContext for its migration id
 * and dispatches on that context's state, which advances METADATA, BULK_MUTE, BULK_CLEARS,
 * BULK_MESSAGES, BULK_ACKS, TAKEOVER, END. Each bulk phase accepts any number of data batches and
 * moves on only when its end marker arrives. Every step writes through the context's shared
 * database connection, which execTakeover commits and closes before recording the local server as
 * the room's owner in the cluster. An unexpected message type, a decode error or a step whose
 * answer has no body sets the context to ERROR, after which further requests for that migration
 * are refused.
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
 * Handler for the receiving side of a group move; the name set here is also the protocol name
 * quoted in the decode-error answer.
 */
@TeamInternalApi(
  name = "move_room_group_receiver",
  since = 4
)
class MoveGroupReceiverV4 implements InternalApi {

  /**
   * Looks up the per-migration MoveGroupContext; the context, not this object, carries the state,
   * room id and database connection from one request to the next.
   */
  private final MoveRoomContextManager mMoveRoomContextManager;
  /**
   * Supplies decoders for the request envelope and for each payload kind (metadata, takeover, bulk
   * batches).
   */
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final RoomStatements mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final AckMessageStatements mAckMessageStatements;
  /**
   * Cluster-wide record of which server owns a room; execTakeover rewrites it around the commit.
   */
  private final ClusterResolver mClusterResolver;
  /**
   * Used for domain and account lookups when choosing the group's domain, and for the local server
   * name at takeover.
   */
  private final Provisioning mProvisioning;
  private final EventRouter mEventRouter;
  /**
   * Only passed to TeamUtils.encodeUuidHash when building the room hash.
   */
  private final Clock mClock;

  /**
   * Built by the injector; every collaborator is stored as given and the object holds no other
   * state.
   */
  @Inject
  public MoveGroupReceiverV4(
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

  /**
   * Each call handles one protocol message: the state stored in the context decides which message
   * types are accepted, and every branch returns, so no case falls through into the next state.
   */
  @Override
  public InternalAnswer execute(
    InternalRequest request
  ) {

    // Declared outside the try so the decode-error handler can mark the context as failed; if
    // decoding the envelope itself fails, it is still empty and no state changes.
    Optional<MoveGroupContext> optMoveContext = Optional.empty();

    try {
      MoveRoomPayload payloadWrapper = mMoveRoomMessageFactory
        .forTypeMoveRoomPayload()
        .decode(request.getBody());

      // The migration id inside the envelope is the only key linking this request to earlier ones.
      optMoveContext = mMoveRoomContextManager.getGroupContext(payloadWrapper.getMigrationId());



      // A missing context means no migration with this id was set up here; the request is refused
      // without touching any state.
      if (!optMoveContext.hasValue()) {
        return request.answer(
          new InternalApiError(
            MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(),
            new ContainerImpl(),
            "The migrationId " + payloadWrapper.getMigrationId()
              + " was not found on this server"
          )
        );
      }

      MoveGroupContext moveContext = optMoveContext.get();

      switch (moveContext.getState()) {
        case METADATA: {
          InternalAnswer answer = parseMetadata(request, payloadWrapper, moveContext);

          // An answer with a body counts as success and opens the mute phase; one without marks
          // the migration failed, and parseMetadata's SQL error paths also set ERROR themselves.
          answer.getBody().ifPresentOrElse(
            ok -> moveContext.setState(MoveGroupProgressState.BULK_MUTE),
            () -> moveContext.setState(MoveGroupProgressState.ERROR)
          );
          return answer;
        }
        case BULK_MUTE: {
          // A missing type reads as the empty string, which reaches the default branch and fails
          // the migration.
          String receivedMessageType = payloadWrapper.getPayload().optString(
            "type",
            ""
          );

          switch (receivedMessageType) {
            case "migration_mute_bulk": {
              // Batches may repeat any number of times; on success the state stays BULK_MUTE so
              // the next batch is accepted too.
              InternalAnswer answer = GenericMoveRoomUtils.parseMutes(
                mMoveRoomMessageFactory,
                mRoomStatements,
                request,
                payloadWrapper,
                moveContext.getConnection()
              );

              answer.getBody().ifPresentOrElse(
                ok -> {},
                () -> moveContext.setState(MoveGroupProgressState.ERROR)
              );
              return answer;
            }
            // The end marker carries no data and only advances the phase, so the sender must send
            // every mute batch before it.
            case "end_migration_mute_bulk": {
              moveContext.setState(MoveGroupProgressState.BULK_CLEARS);
              return request.answer(new MoveRoomAck());
            }

            default: {
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                new InternalApiError(
                  MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The message type "
                    + receivedMessageType
                    + " was not expected at this time of the move group protocol. The accepted values in this step ("
                    + MoveGroupProgressState.BULK_MUTE
                    + ") are "
                    + "migration_mute_bulk"
                    + " or "
                    + "end_migration_mute_bulk"
                )
              );
            }
          }
        }
        // Every inner branch of the previous phase returns, so control reaches this case only when
        // the stored state is BULK_CLEARS.
        case BULK_CLEARS: {
          String receivedMessageType = payloadWrapper.getPayload().optString(
            "type",
            ""
          );

          switch (receivedMessageType) {
            // Same batch-then-marker pattern as the mute phase, applied to cleared conversations.
            case "migration_clear_conversation_bulk": {
              InternalAnswer answer = GenericMoveRoomUtils.parseClears(
                mMoveRoomMessageFactory,
                mRoomStatements,
                request,
                payloadWrapper,
                moveContext.getConnection()
              );

              answer.getBody().ifPresentOrElse(
                ok -> {},
                () -> moveContext.setState(MoveGroupProgressState.ERROR)
              );
              return answer;
            }
            case "end_migration_clear_conversation_bulk": {
              moveContext.setState(MoveGroupProgressState.BULK_MESSAGES);
              return request.answer(new MoveRoomAck());
            }
            default: {
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                new InternalApiError(
                  MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The message type "
                    + receivedMessageType
                    + " was not expected at this time of the move group protocol. The accepted values in this step ("
                    + MoveGroupProgressState.BULK_CLEARS
                    + ") are "
                    + "migration_clear_conversation_bulk"
                    + " or "
                    + "end_migration_clear_conversation_bulk"
                )
              );
            }
          }

        }
        case BULK_MESSAGES: {
          String receivedMessageType = payloadWrapper.getPayload().optString(
            "type",
            ""
          );

          switch (receivedMessageType) {
            case "migration_message_bulk": {
              // Message batches go through the V2 parser and the message statements rather than
              // the room statements.
              InternalAnswer answer = GenericMoveRoomUtils.parseMessageBulkV2(
                mMoveRoomMessageFactory,
                mImMessageStatements,
                request,
                payloadWrapper,
                moveContext.getConnection()
              );

              answer.getBody().ifPresentOrElse(
                ok -> {},
                () -> moveContext.setState(MoveGroupProgressState.ERROR)
              );
              return answer;
            }
            case "end_migration_message_bulk": {
              moveContext.setState(MoveGroupProgressState.BULK_ACKS);
              return request.answer(new MoveRoomAck());
            }

            default: {
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                new InternalApiError(
                  MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The message type "
                    + receivedMessageType
                    + " was not expected at this time of the move group protocol. The accepted values in this step ("
                    + MoveGroupProgressState.BULK_MESSAGES
                    + ") are "
                    + "migration_message_bulk"
                    + " or "
                    + "end_migration_message_bulk"
                )
              );
            }
          }
        }
        case BULK_ACKS: {
          String receivedAckType = payloadWrapper.getPayload().optString(
            "type",
            ""
          );

          switch (receivedAckType) {
            case "migration_ack_bulk": {
              InternalAnswer answer = GenericMoveRoomUtils.parseAckBulk(
                mMoveRoomMessageFactory,
                mAckMessageStatements,
                request,
                payloadWrapper,
                moveContext.getConnection()
              );

              answer.getBody().ifPresentOrElse(
                ok -> {},
                () -> moveContext.setState(MoveGroupProgressState.ERROR)
              );
              return answer;
            }
            // Acks are the last data phase, so this marker makes the next request the takeover.
            case "end_migration_ack_bulk": {
              moveContext.setState(MoveGroupProgressState.TAKEOVER);
              return request.answer(new MoveRoomAck());
            }

            default: {
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                new InternalApiError(
                  MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The message type "
                    + receivedAckType
                    + " was not expected at this time of the move group protocol. The accepted values in this step ("
                    + MoveGroupProgressState.BULK_ACKS
                    + ") are "
                    + "migration_ack_bulk"
                    + " or "
                    + "end_migration_ack_bulk"
                )
              );
            }
          }
        }
        case TAKEOVER: {
          // The takeover is the single request of its phase; success moves the migration to END.
          InternalAnswer answer = execTakeover(
            request,
            payloadWrapper,
            moveContext
          );

          answer.getBody().ifPresentOrElse(
            ok -> moveContext.setState(MoveGroupProgressState.END),
            () -> moveContext.setState(MoveGroupProgressState.ERROR)
          );
          return answer;
        }
        case END: {
          // A message after a finished migration is a protocol violation and flips the context
          // from END to ERROR.
          moveContext.setState(MoveGroupProgressState.ERROR);
          return request.answer(
            new InternalApiError(
              MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(),
              "The current migration id "
                + payloadWrapper.getMigrationId()
                + " already terminated, and now it is in a failed state"
            )
          );
        }
        // Reached when the state is ERROR, so once a migration has failed every later request for
        // it gets this error.
        default: {
          moveContext.setState(MoveGroupProgressState.ERROR);
          return request.answer(
            new InternalApiError(
              MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(),
              "The current migration id "
                + payloadWrapper.getMigrationId()
                + " for this move group has end up in a "
                + MoveGroupProgressState.ERROR
                + " state"
            )
          );
        }
      }
    }

    catch (ContainerDecoderException ex) {
      // A payload that does not decode as the type its phase expects lands here as well and fails
      // the migration.
      optMoveContext.ifPresent(moveContext -> moveContext.setState(MoveGroupProgressState.ERROR));
      return request.answer(
        new InternalApiError(
          MoveErrorType.UNEXPECTED_MESSAGE.toString(),
          new ContainerImpl(),
          "An unexpected message for the move_room_group_receiver internal API protocol was received. You must follow the protocol described in the documentation."
        )
      );
    }
  }

  /**
   * Makes this server the room's owner: the received data becomes durable only here, when the
   * shared connection is committed, and the cluster record switches from the sending server to the
   * local one around that commit.
   */
  private InternalAnswer execTakeover(
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    MoveGroupContext moveContext
  ) throws ContainerDecoderException {
    // The decoded takeover object is discarded; decoding only checks that the payload is a
    // takeover message, and a mismatch throws to execute's decode handler.
    mMoveRoomMessageFactory
      .forTypeMigrationTakeover()
      .decode(payloadWrapper.getPayload());

    DbHelper.DbConnection dbConnection = moveContext.getConnection();

    // The room id comes from parseMetadata; these IllegalStateExceptions are raised before any
    // cluster or database change and are not caught by execute.
    String roomId = moveContext.getRoomId().orElseThrow(() -> new IllegalStateException(
      "A room id has not been set in the current group context, but it is mandatory to update the whole cluster status. Aborting the move operation before committing in the database"
    ));

    // The name is read before ownership is removed, since addRoom needs it both on success and to
    // restore the sender's entry on failure.
    String roomName = mClusterResolver.resolveRoomName(
      roomId
    ).orElseThrow(() -> new IllegalStateException(
      "The room should exists and have a name, but it was not found. The move operation is inconsistent!"
    ));

    try {

      // The sending server's ownership is removed before the local commit. The SQLException catch
      // below gives it back if the commit fails.
      mClusterResolver.removeRoom(
        roomId,
        Optional.empty(),
        request.getFromServer()
      );

      dbConnection.commitAndClose();

      // Registered under the local server name only after the commit succeeded.
      mClusterResolver.addRoom(
        roomId,
        roomName,
        Optional.empty(),
        mProvisioning.getLocalServer().getName()
      );
      TeamInternalUtils.notifyTakeOver(
        Optional.empty(),
        roomId,
        mProvisioning,
        mEventRouter
      );
      moveContext.setCommitted(true);
    }

    catch (SQLException ex) {
      // Restores the sender as owner, undoing the removal made before the commit.
      mClusterResolver.addRoom(
        roomId,
        roomName,
        Optional.empty(),
        request.getFromServer()
      );

      try {
        // The rollback discards the uncommitted inserts from all earlier phases of this migration.
        dbConnection.rollbackAndClose();
        moveContext.setCommitted(true);
      }
      catch (SQLException rollbackEx) {
        // If the rollback fails, its error is returned instead of the commit error, and this path
        // leaves setting ERROR to execute's check of the answer body.
        return GenericMoveRoomUtils.handleSQLException(
          request,
          rollbackEx,
          "There was an error when trying to rollback a failed commit attempt during the takeover for migration id: "
            + payloadWrapper.getMigrationId()
        );
      }
      moveContext.setState(MoveGroupProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(
        request,
        ex,
        "Finalizing the move room for migration id "
          + payloadWrapper.getMigrationId()
          + " failed."
      );
    }

    catch (ServiceUnavailableException ex) {
      // Only the notification after the commit throws this, so ownership stays here and only a
      // warning is logged. The ack below is still returned, so execute moves the migration to END.
      ZELog.chat.warn(
        "The move group "
          + payloadWrapper.getMigrationId()
          + " completed successfully, however the new room update failed to be performed correctly, hence the other servers will not see the new room location correctly."
          + System.lineSeparator()
          + ZEUtils.exceptionToString(ex)
      );
    }

    // Reached after a full success or after a notification failure; in both cases execute moves
    // the migration to END.
    return request.answer(new MoveRoomAck());
  }

  /**
   * Handles the first message of a migration: decodes the group metadata, records the room id in
   * the context, and inserts the group row and its subscriptions through the shared connection
   * without committing.
   */
  private InternalAnswer parseMetadata(
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    MoveGroupContext moveContext
  ) throws ContainerDecoderException {
    GroupMetadata metadata = mMoveRoomMessageFactory
      .forTypeGroupMetadata()
      .decode(payloadWrapper.getPayload());

    // Set before any insert, so the takeover step, which runs in a later request, can find the
    // room id.
    moveContext.setRoomId(Optional.of(metadata.getAddress()));

    try {
      // The hash is built from both the address and the clock.
      String roomHash = TeamUtils.encodeUuidHash(
        metadata.getAddress(),
        mClock
      );

      String[] split = metadata.getAddress().split("@");
      Optional<String> domainName;

      if (split.length == 2 && mProvisioning.getDomainByName(split[1]) != null) {
        domainName = Optional.of(split[1]);
      }
      else {
        // Fallback: the domain of the first subscriber whose account exists on this server, in
        // subscription order; user ids with no account are skipped.
        domainName = Optional.of(
          metadata.getSubscriptions().stream()
            .map(MigrationSubscription::getUserId)
            .map(mProvisioning::getAccountById)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null)
        ).map(Account::getDomainName);
      }

      // The group row holds topic, picture, image update, owners, the chosen domain and the hash;
      // owners are passed as a fresh ArrayList.
      mRoomStatements.insertGroup(
        moveContext.getConnection(),
        metadata.getAddress(),
        Optional.of(metadata.getTopic()),
        Optional.of(metadata.getPicture()),
        Optional.of(metadata.getImageUpdate()),
        new ArrayList<>(
          metadata.getOwners()
        ),
        domainName,
        Optional.of(roomHash)
      );
    }
    catch (SQLException ex) {
      moveContext.setState(MoveGroupProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(
        request,
        ex,
        "Impossible to insert group with address "
          + metadata.getAddress()
          + ". Migration Id: "
          + payloadWrapper.getMigrationId()
      );
    }
    // Subscriptions are inserted one by one; the first failure stops the loop, leaves the rest
    // uninserted and fails the migration.
    for (MigrationSubscription subscription : metadata.getSubscriptions()) {
      try {
        mRoomStatements.insertSubscription(
          moveContext.getConnection(),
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
          "Impossible to insert subscription for user "
            + subscription.getUserId()
            + " into group "
            + subscription.getRoomAddress()
            + ". Migration Id: "
            + payloadWrapper.getMigrationId()
        );
      }
    }
    // A plain ack with a body signals success, so execute advances the migration to BULK_MUTE.
    return request.answer(new MoveRoomAck());
  }
}
