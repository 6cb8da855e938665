/*
 * Receives a group chat room moved from another server as a series of internal requests, and
 * drives each migration through a state machine. Every call decodes a MoveRoomPayload, finds the
 * MoveGroupContext by migration id and branches on the context's state. METADATA inserts the group
 * and its subscriptions, BULK_MESSAGES and BULK_ACKS store batches until their end markers arrive,
 * and TAKEOVER commits the data and moves the room's cluster entry to this server. All writes go
 * through the connection held by the context, and within this class only execTakeover commits it.
 * A rejected or failed step sets the context to ERROR, and while it stays there every later
 * request for that migration gets an error.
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

@TeamInternalApi(name = "move_room_group_receiver")
class MoveGroupReceiver implements InternalApi {
  /**
   * Contexts are looked up by migration id; a request whose id has no context is rejected with
   * MIGRATION_NOT_INITIALIZED and changes no state.
   */
  private final MoveRoomContextManager mMoveRoomContextManager;
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final RoomStatements mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final AckMessageStatements mAckMessageStatements;
  /**
   * Maps room ids to names and hosting servers; takeover moves the room's entry from the sending
   * server to the local one.
   */
  private final ClusterResolver mClusterResolver;
  private final Provisioning mProvisioning;
  private final EventRouter mEventRouter;
  /**
   * Only used as input to TeamUtils.encodeUuidHash when the room hash for the inserted group is
   * computed.
   */
  private final Clock mClock;

  @Inject
  public MoveGroupReceiver(
      MoveRoomContextManager moveRoomContextManager,
      MoveRoomMessageFactory moveRoomMessageFactory,
      RoomStatements roomStatements,
      ImMessageStatements imMessageStatements,
      AckMessageStatements ackMessageStatements,
      ClusterResolver clusterResolver,
      Provisioning provisioning,
      EventRouter eventRouter,
      Clock clock) {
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
  @SuppressWarnings("java:S3776")
  public InternalAnswer execute(InternalRequest request) {
    // Declared outside the try so the decoder catch can mark the context as failed; it stays empty
    // if the payload itself fails to decode, and then no state is touched.
    Optional<MoveGroupContext> optMoveContext = Optional.empty();
    try {
      MoveRoomPayload payloadWrapper =
          mMoveRoomMessageFactory.forTypeMoveRoomPayload().decode(request.getBody());
      optMoveContext = mMoveRoomContextManager.getGroupContext(payloadWrapper.getMigrationId());

      if (!optMoveContext.hasValue()) {
        return request.answer(
            new InternalApiError(
                MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(),
                new ContainerImpl(),
                "The migrationId "
                    + payloadWrapper.getMigrationId()
                    + " was not found on this server"));
      }
      MoveGroupContext moveContext = optMoveContext.get();

      // Each branch returns, including every branch of the inner switches, so no case falls
      // through into the next one.
      switch (moveContext.getState()) {
        case METADATA:
          InternalAnswer answer = parseMetadata(request, payloadWrapper, moveContext);
          // A present answer body counts as success and advances to BULK_MESSAGES; an absent body
          // moves the context to ERROR.
          answer
              .getBody()
              .ifPresentOrElse(
                  ok -> moveContext.setState(MoveGroupProgressState.BULK_MESSAGES),
                  () -> moveContext.setState(MoveGroupProgressState.ERROR));
          return answer;
        case BULK_MESSAGES:
          // The payload's type field picks between a data batch and the end marker; a missing type
          // becomes the empty string and lands in the default branch.
          String receivedMessageType = payloadWrapper.getPayload().optString("type", "");
          switch (receivedMessageType) {
            case "migration_message_bulk":
              answer =
                  GenericMoveRoomUtils.parseMessageBulk(
                      mMoveRoomMessageFactory,
                      mImMessageStatements,
                      request,
                      payloadWrapper,
                      moveContext.getConnection());
              // The state stays BULK_MESSAGES after a stored batch so further batches can follow;
              // only a failed batch switches to ERROR.
              answer
                  .getBody()
                  .ifPresentOrElse(ok -> {}, () -> moveContext.setState(MoveGroupProgressState.ERROR)
              );

              return answer;
            case "end_migration_message_bulk":
              // The end marker carries no data and only moves the protocol on to acknowledgement
              // batches.
              moveContext.setState(MoveGroupProgressState.BULK_ACKS);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                  new InternalApiError(
                      MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                      new ContainerImpl(),
                      "The message type "
                          + receivedMessageType
                          + " was not expected at this time of the move group protocol."
                          + " The accepted values in this step ("
                          + MoveGroupProgressState.BULK_MESSAGES
                          + ") are "
                          + "migration_message_bulk"
                          + " or "
                          + "end_migration_message_bulk"));
          }
        case BULK_ACKS:
          // Same scheme as the message phase: ack batches repeat while the state stays BULK_ACKS,
          // and any other type fails the migration.
          String receivedAckType = payloadWrapper.getPayload().optString("type", "");
          switch (receivedAckType) {
            case "migration_ack_bulk":
              answer =
                  GenericMoveRoomUtils.parseAckBulk(
                      mMoveRoomMessageFactory,
                      mAckMessageStatements,
                      request,
                      payloadWrapper,
                      moveContext.getConnection());
              answer
                  .getBody()
                  .ifPresentOrElse(ok -> {}, () -> moveContext.setState(MoveGroupProgressState.ERROR)
              );
              return answer;
            case "end_migration_ack_bulk":
              // After the last ack batch the next request is expected to be the takeover.
              moveContext.setState(MoveGroupProgressState.TAKEOVER);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveGroupProgressState.ERROR);
              return request.answer(
                  new InternalApiError(
                      MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                      new ContainerImpl(),
                      "The message type "
                          + receivedAckType
                          + " was not expected at this time of the move group protocol."
                          + " The accepted values in this step ("
                          + MoveGroupProgressState.BULK_ACKS
                          + ") are "
                          + "migration_ack_bulk"
                          + " or "
                          + "end_migration_ack_bulk"));
          }

        case TAKEOVER:
          answer = execTakeover(request, payloadWrapper, moveContext);
          // execTakeover also returns an ack when only the takeover notification failed, so that
          // case still reaches END.
          answer
              .getBody()
              .ifPresentOrElse(
                  ok -> moveContext.setState(MoveGroupProgressState.END),
                  () -> moveContext.setState(MoveGroupProgressState.ERROR));
          return answer;

        // A finished migration accepts no further requests; a late request also turns the context
        // to ERROR.
        case END:
          moveContext.setState(MoveGroupProgressState.ERROR);
          return request.answer(
              new InternalApiError(
                  MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The current migration id "
                      + payloadWrapper.getMigrationId()
                      + " already terminated, and now it is in a failed state"));
        // Reached in the ERROR state, so once a step has failed every further request for this
        // migration is answered with this error.
        default:
          moveContext.setState(MoveGroupProgressState.ERROR);
          return request.answer(
              new InternalApiError(
                  MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The current migration id "
                      + payloadWrapper.getMigrationId()
                      + " for this move group has end up in a "
                      + MoveGroupProgressState.ERROR
                      + " state"));
      }
    } catch (ContainerDecoderException ex) {
      // Covers a bad payload in any phase; the context is only failed when the migration id had
      // already been resolved.
      optMoveContext.ifPresent(moveRoomContext -> moveRoomContext.setState(MoveGroupProgressState.ERROR));
      return (request.answer(
          new InternalApiError(
              MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(),
              "An unexpected message for the move_room_group_receiver"
                  + " internal API protocol was received. You must follow the protocol described"
                  + " in the documentation.")));
    }
  }

  /**
   * Validates the takeover payload, then hands the room over. The cluster entry for the sending
   * server is removed, the context's connection is committed and closed, the room is registered
   * for the local server and the other servers are notified. On an SQLException the entry is given
   * back to the sending server and the connection is rolled back before an error answer is
   * returned. The IllegalStateExceptions for a missing room id or name are not caught by execute
   * and propagate to its caller.
   */
  @SuppressWarnings("java:S3516")
  private InternalAnswer execTakeover(
      InternalRequest request,
      MoveRoomPayload payloadWrapper,
      MoveGroupContext moveContext) throws ContainerDecoderException {
    // Decoded only to check that the payload is a takeover message; the result is discarded, and a
    // mismatch throws ContainerDecoderException into the handler in execute.
    mMoveRoomMessageFactory.forTypeMigrationTakeover().decode(payloadWrapper.getPayload());

    DbHelper.DbConnection dbConnection = moveContext.getConnection();
    // The room id is stored by parseMetadata during the METADATA step, before any insert runs.
    String roomId = moveContext.getRoomId()
        .orElseThrow(() -> new IllegalStateException("A room id has not been set in the current"
            + " group context, but it is mandatory to update the whole cluster status. Aborting the"
            + " move operation before committing in the database"));
    // Resolved before anything changes, so both the success path and the recovery path can
    // register the room under the same name.
    String roomName = mClusterResolver
        .resolveRoomName(roomId)
        .orElseThrow(() -> new IllegalStateException("The room should exists and have a name, but"
            + " it was not found. The move operation is inconsistent!"));

    try {

      // Order matters: the entry leaves the sender before the commit, and the local entry is added
      // only after the commit has returned.
      mClusterResolver.removeRoom(roomId, Optional.empty(), request.getFromServer());
      dbConnection.commitAndClose();
      mClusterResolver.addRoom(roomId, roomName, Optional.empty(), mProvisioning.getLocalServer().getName());
      TeamInternalUtils.notifyTakeOver(
          Optional.empty(),
          roomId,
          mProvisioning,
          mEventRouter);
      moveContext.setCommitted(true);

    } catch (SQLException ex) {
      // Reverses the removal above, so the room stays listed on the sending server when the
      // handover fails.
      mClusterResolver.addRoom(roomId, roomName, Optional.empty(), request.getFromServer());

      try {
        // If the rollback itself fails, the answer reports the rollback error instead of the
        // original commit error, and the ERROR state below is not set here.
        dbConnection.rollbackAndClose();
        moveContext.setCommitted(true);
      } catch (SQLException rollbackEx) {
        return (GenericMoveRoomUtils.handleSQLException(
            request,
            rollbackEx,
            "There was an error when trying to rollback a failed commit attempt during the takeover"
                + " for migration id: " + payloadWrapper.getMigrationId()));
      }

      // Set here as well as by execute, because the answer returned below carries the failure.
      moveContext.setState(MoveGroupProgressState.ERROR);
      return (GenericMoveRoomUtils.handleSQLException(
          request,
          ex,
          "Finalizing the move room for migration id "
              + payloadWrapper.getMigrationId()
              + " failed."));
    } catch (ServiceUnavailableException ex) {
      // Only the takeover notification after the commit throws this, so the data and the room's
      // cluster entry stay here. This path still returns an ack. The caller therefore advances the
      // migration to END even though the other servers were not notified.
      ZELog.chat.warn("The move group "
          + payloadWrapper.getMigrationId()
          + " completed successfully, however the new room update"
          + " failed to be performed correctly, hence the other servers will not see"
          + " the new room location correctly."
          + System.lineSeparator()
          + ZEUtils.exceptionToString(ex));
    }

    return (request.answer(new MoveRoomAck()));
  }

  /**
   * Decodes the group metadata and records the room address as the context's room id. It then
   * inserts the group row and one subscription row per entry through the context's connection. The
   * first failing insert sets ERROR and returns an error answer. Rows inserted before it stay on
   * the connection, which within this class is only committed by execTakeover.
   */
  private InternalAnswer parseMetadata(
      InternalRequest request,
      MoveRoomPayload payloadWrapper,
      MoveGroupContext moveContext) throws ContainerDecoderException {
    GroupMetadata metadata =
        mMoveRoomMessageFactory.forTypeGroupMetadata().decode(payloadWrapper.getPayload());

    // Stored before any insert, so the takeover step can find the room even though nothing is
    // committed yet.
    moveContext.setRoomId(Optional.of(metadata.getAddress()));

    try {
      String roomHash = TeamUtils.encodeUuidHash(metadata.getAddress(), mClock);
      final Optional<String> domainName;
      String[] split = metadata.getAddress().split("@");
      // Use the address domain if it exists locally, otherwise the domain of the first known subscriber
      if(split.length == 2 && mProvisioning.getDomainByName(split[1]) != null) {
        domainName = Optional.of(split[1]);
      } else {
        // Subscribers with no local account are skipped, and the domain comes from the first
        // account found in subscription order.
        domainName = Optional.of(metadata.getSubscriptions().stream()
          .map(MigrationSubscription::getUserId)
          .map(mProvisioning::getAccountById)
          .filter(Objects::nonNull)
          .findFirst()
          .orElse(null))
          .map(Account::getDomainName);
      }
      // The owners are copied into a new ArrayList before they are passed to the insert.
      mRoomStatements.insertGroup(
          moveContext.getConnection(),
          metadata.getAddress(),
          Optional.of(metadata.getTopic()),
          Optional.of(metadata.getPicture()),
          Optional.of(metadata.getImageUpdate()),
          new ArrayList<>(metadata.getOwners()),
          domainName,
          Optional.of(roomHash));
    } catch (SQLException ex) {
      moveContext.setState(MoveGroupProgressState.ERROR);
      return (GenericMoveRoomUtils.handleSQLException(
          request,
          ex,
          "Impossible to insert group with address "
              + metadata.getAddress()
              + ". Migration Id: "
              + payloadWrapper.getMigrationId()));
    }

    // Subscriptions are inserted one at a time, so a failure names the user and group involved;
    // inserts made before it are not undone here.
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
            subscription.isTemporary());
      } catch (SQLException ex) {
        moveContext.setState(MoveGroupProgressState.ERROR);
        return (GenericMoveRoomUtils.handleSQLException(
            request,
            ex,
            "Impossible to insert subscription for user "
                + subscription.getUserId()
                + " into group "
                + subscription.getRoomAddress()
                + ". Migration Id: "
                + payloadWrapper.getMigrationId()));
      }
    }

    // The ack is returned only after the group and every subscription have been inserted.
    return (request.answer(new MoveRoomAck()));
  }
}
