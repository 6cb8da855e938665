/*
 * Receives a space (a room with child channels) moved from another server, one request at a time,
 * driven by a state machine kept per migration. Each request is decoded, and its migration id
 * looks up a MoveSpaceContext opened earlier. The context's state decides how the payload is read:
 * first space metadata, then message bulks, then ack bulks, then the takeover, with a separate
 * step that checks the child channel migrations. All inserts go through the context's database
 * connection, which stays uncommitted until the takeover commits it and points the cluster
 * registry at this server. A decoding error, an unexpected message type or a failed write moves
 * the context to ERROR, and later requests for that migration are refused.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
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
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Registers this handler as version 2 of the move_room_space_receiver internal API; the decoding
 * error message in execute repeats the same name.
 */
@TeamInternalApi(name = "move_room_space_receiver", since = 2)
public class MoveSpaceReceiverV2 implements InternalApi {
  /**
   * Holds the space and channel migration contexts keyed by migration id; every request starts by
   * looking one up here.
   */
  private final MoveRoomContextManager mMoveRoomContextManager;
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final RoomStatements mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final AckMessageStatements mAckMessageStatements;
  /**
   * Cluster-wide registry of which server hosts each room; the takeover moves entries from the
   * sending server to this one, and restoreClusterStatus moves them back.
   */
  private final ClusterResolver                   mClusterResolver;
  private final Provisioning                      mProvisioning;
  private final EventRouter                       mEventRouter;
  /**
   * Used only to derive the room hash when the space row is inserted.
   */
  private final Clock                             mClock;

  @Inject
  public MoveSpaceReceiverV2(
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
    // Declared outside the try so the decoder catch can still flag the context as ERROR when the
    // lookup has already succeeded.
    Optional<MoveSpaceContext> optMoveContext = Optional.empty();
    try {
      final MoveRoomPayload payloadWrapper = mMoveRoomMessageFactory.forTypeMoveRoomPayload()
          .decode(request.getBody());
      optMoveContext = mMoveRoomContextManager.getSpaceContext(payloadWrapper.getMigrationId());
      // The sender must have opened the migration on this server first; when the id is unknown
      // nothing is stored and no state changes.
      if (!optMoveContext.hasValue()) {
        return request.answer(new InternalApiError(MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(), new ContainerImpl(), "The migrationId " + payloadWrapper.getMigrationId()
            + " was not found on this server"));
      }
      final MoveSpaceContext moveContext = optMoveContext.get();
      final InternalAnswer answer;
      // Each case reads the payload for one protocol step and advances the state only when the
      // step succeeds; an answer without a body counts as a failure.
      switch (moveContext.getState()) {
        case METADATA:
          answer = this.parseMetadata(request, payloadWrapper, moveContext);
          answer.getBody().ifPresentOrElse(

              (ok) -> moveContext.setState(MoveSpaceProgressState.BULK_MESSAGES),
              // If there is an error, then it means the parse failed. If so, it is possible to abort still
              () -> moveContext.setState(MoveSpaceProgressState.ERROR)
          );
          return answer;
        case BULK_MESSAGES:
          // A missing type reads as the empty string, so it falls into the default branch and
          // fails the migration.
          final String receivedMessageType = payloadWrapper.getPayload().optString("type", "");
          switch (receivedMessageType) {
            case "migration_message_bulk":
              answer = GenericMoveRoomUtils.parseMessageBulkV2(
                  this.mMoveRoomMessageFactory,
                  this.mImMessageStatements,
                  request,
                  payloadWrapper,
                  moveContext.getConnection()

              );

              // A successful bulk leaves the state unchanged, so more bulks can follow until the
              // end marker arrives.
              answer.getBody().ifPresentOrElse(
                  (ok) -> {
                  },
                  // There was an SQLException. The operation is aborted.
                  () -> {
                    moveContext.setState(MoveSpaceProgressState.ERROR);
                  }

              );
              return answer;
            case "end_migration_message_bulk":
              // The end marker's payload is not checked further; it only advances the step.
              moveContext.setState(MoveSpaceProgressState.BULK_ACKS);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveSpaceProgressState.ERROR);
              return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The message type " + receivedMessageType + " was not expected at this time of the move group protocol." +
                      " The accepted values in this step (" + MoveSpaceProgressState.BULK_MESSAGES + ") are " + "migration_message_bulk" + " or " + "end_migration_message_bulk"
              ));
          }
        case BULK_ACKS:
          final String receivedAckType = payloadWrapper.getPayload().optString("type", "");
          switch (receivedAckType) {
            case "migration_ack_bulk":
              answer = GenericMoveRoomUtils.parseAckBulk(
                  this.mMoveRoomMessageFactory,
                  this.mAckMessageStatements,
                  request,
                  payloadWrapper,
                  moveContext.getConnection()

              );
              answer.getBody().ifPresentOrElse(
                  (ok) -> {
                  },
                  // There was an SQLException. The operation is aborted.
                  () -> moveContext.setState(
                      MoveSpaceProgressState.ERROR)

              );

              return answer;
            case "end_migration_ack_bulk":
              // The end of the acks moves straight to TAKEOVER; this method never sets CHANNELS
              // itself.
              moveContext.setState(MoveSpaceProgressState.TAKEOVER);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveSpaceProgressState.ERROR);
              return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                  new ContainerImpl(),
                  "The message type " + receivedAckType + " was not expected at this time of the move space protocol." +
                      " The accepted values in this step (" + MoveSpaceProgressState.BULK_ACKS + ") are " + "migration_ack_bulk" + " or " + "end_migration_ack_bulk"
              ));
          }
        case CHANNELS:
          final String messageType = payloadWrapper.getPayload().optString("type", "");
          // Only the channels end marker is accepted here, and it succeeds only when every child
          // channel migration reports END.
          if ("move_room_end_migration_channels".equals(messageType)) {
            Optional<InternalAnswer> possibleError = this.performChannelsStatusCheck(request, moveContext, payloadWrapper);
            if (possibleError.hasValue()) {
              return possibleError.get();
            }
            moveContext.setState(MoveSpaceProgressState.TAKEOVER);
            return request.answer(new MoveRoomAck());
          }
          // Unlike the other steps, a wrong message type here returns an error without moving the
          // context to ERROR, so the sender can send the marker again.
          return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(),
              "At this point of the migration channels should be transferred, and only " + "move_room_end_migration_channels" + " is expected to be received by " + this.getClass().getSimpleName() + " when in step " + MoveSpaceProgressState.CHANNELS
          ));
        case TAKEOVER:
          // Unchecked exceptions from execTakeover, such as IllegalStateException from its
          // lookups, leave this method, because only ContainerDecoderException is caught below.
          answer = this.execTakeover(request, payloadWrapper, moveContext);
          answer.getBody().ifPresentOrElse(

              (ok) -> moveContext.setState(MoveSpaceProgressState.END),
              // If there is an error, the takeover failed
              () -> moveContext.setState(MoveSpaceProgressState.ERROR)
          );
          return answer;
        case END:
          // A completed migration accepts no further messages; any extra request flips it to
          // ERROR.
          moveContext.setState(MoveSpaceProgressState.ERROR);
          return request.answer(new InternalApiError(
              MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(),
              "The current migration id " + payloadWrapper.getMigrationId() + " already terminated, and now it is in a failed state"
          ));
        case ERROR:
        default:
          // ERROR is terminal: every later request for this migration id gets an error.
          moveContext.setState(MoveSpaceProgressState.ERROR);
          return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(),
              "The current migration id " + payloadWrapper.getMigrationId() + " for this move group has end up in a " + MoveSpaceProgressState.ERROR + " state"
          ));
      }


    } catch (ContainerDecoderException ex) {
      // If decoding failed before the context lookup, there is no context to update and only the
      // error answer is sent.
      optMoveContext.ifPresent(
          moveContext -> moveContext.setState(MoveSpaceProgressState.ERROR)
      );
      return request.answer(new InternalApiError(
          MoveErrorType.UNEXPECTED_MESSAGE.toString(),
          new ContainerImpl(),
          "An unexpected message for the " + "move_room_space_receiver" + " internal API protocol was received. " +
              "You must follow the protocol described in the documentation."
      ));
    }
  }

  private InternalAnswer execTakeover(
      InternalRequest request,
      MoveRoomPayload payloadWrapper,
      MoveSpaceContext moveContext
  ) throws ContainerDecoderException {

    // Only validates the takeover payload; the decoded value is not used.
    this.mMoveRoomMessageFactory.forTypeMigrationTakeover()
        .decode(payloadWrapper.getPayload());
    final DbHelper.DbConnection dbConnection = moveContext.getConnection();
    // The room id is set in the metadata step, so a missing id means the steps ran out of order.
    final String spaceId = moveContext.getRoomId().orElseThrow(
        () -> new IllegalStateException("A room id has not been set in the current space context," +
            " but it is mandatory to update the whole cluster status. " +
            "Aborting the move operation before committing in the database")
    );
    final String spaceName = mClusterResolver.resolveRoomName(spaceId).orElseThrow(
        () -> new IllegalStateException("The room should exists and have a name, but it was not found. The move operation is inconsistent!")
    );
    // Name of this server; the space and its channels are registered under it after the commit.
    final String localhost = mProvisioning.getLocalServer().getName();
    // Records each channel removed from the sender, in removal order, so a failure re-registers
    // exactly those channels. Example: if the lookup for the third channel throws, the map holds
    // two entries and restoreClusterStatus restores two.
    final Map<String, String> channelNames = new LinkedHashMap<>();
    // Tells the generic catch whether the connection still needs a rollback.
    boolean committed = false;

    try {
      // Cluster entries are removed from the sender before the commit, so a failed commit can
      // still put them back through restoreClusterStatus.
      mClusterResolver.removeRoom(spaceId, Optional.empty(), request.getFromServer());
      this.iterateOverChannels(spaceId, moveContext.getChannelsMigrationIds(), (channelId, channelName) -> {
        channelNames.put(channelId, channelName);
        mClusterResolver.removeRoom(channelId, Optional.of(spaceId), request.getFromServer());
        return null;
      });
      // Everything inserted since the metadata step becomes durable here; after this point a
      // failure no longer rolls back the database.
      dbConnection.commitAndClose();
      committed = true;
      mClusterResolver.addRoom(spaceId, spaceName, Optional.empty(), localhost);
      TeamInternalUtils.notifyTakeOver(Optional.empty(), spaceId, mProvisioning, mEventRouter);
      // Channels are resolved again instead of reusing channelNames, and each title now comes from
      // the local room tables through TeamUtils.getRoomTitle.
      for (final String channelContextId : moveContext.getChannelsMigrationIds()) {
        final MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext(channelContextId)
            .orElseThrow(
                () -> new IllegalStateException(
                    "Failed to finalize the space on the database, missing channel context " + channelContextId
                )
            );
        final String channelId = channelContext
            .getRoomId()
            .orElseThrow(
                () -> new IllegalStateException("A room id has not been set in the current channel context," +
                    " but it is mandatory to update the whole cluster status. " +
                    "Aborting the move operation for space " + spaceId + " before committing in the database")
            );
        mClusterResolver.addRoom(
            channelId,
            TeamUtils.getRoomTitle(this.mRoomStatements, this.mProvisioning, channelId, RoomType.Channel),
            Optional.of(spaceId),
            localhost
        );
        TeamInternalUtils.notifyTakeOver(Optional.of(spaceId), channelId, mProvisioning, mEventRouter);
      }
      moveContext.setCommitted(true);
    } catch (SQLException ex) {
      // Cluster entries are restored before the rollback; the context is flagged committed after
      // the rollback too, once the connection has been closed.
      this.restoreClusterStatus(request, spaceId, spaceName, localhost, channelNames);
      try {
        dbConnection.rollbackAndClose();
        moveContext.setCommitted(true);
      } catch (SQLException rollbackEx) {
        // A failed rollback is reported instead of the original commit error, and in that path the
        // state is not set to ERROR here.
        return GenericMoveRoomUtils.handleSQLException(
            request,
            rollbackEx,
            "There was an error when trying to rollback a failed commit attempt during the takeover for migration id: " + payloadWrapper.getMigrationId()
        );
      }
      moveContext.setState(MoveSpaceProgressState.ERROR);

      return GenericMoveRoomUtils.handleSQLException(
          request,
          ex,
          "Finalizing the move room for migration id " + payloadWrapper.getMigrationId() + " failed."
      );
    } catch (ServiceUnavailableException ex) {
      // The commit succeeded, but the ClusterService is not consistent now. The data is here, so the
      // cluster entries are not pointed back at the sender.
      // The error is only logged, and the method still falls through to the acknowledgement at the
      // end.
      ZELog.chat.warn("" +
          "The move group " + payloadWrapper.getMigrationId() + " completed successfully, however the new room update failed to be performed correctly," +
          " hence the other servers will not see the new room location correctly." + System.lineSeparator() + ZEUtils.exceptionToString(ex)
      );
      // Silence error
    } catch (Exception ex) {
      // Covers everything else, including the IllegalStateException from the context and name
      // lookups. The database is rolled back only if the commit was not reached, but the cluster
      // entries are always restored before the exception is rethrown.
      ZELog.chat.err(ZEUtils.exceptionToString(ex));
      if (!committed) {
        try {
          dbConnection.rollbackAndClose();
          moveContext.setCommitted(true);
        } catch (SQLException rollbackEx) {
          ZELog.chat.err(ZEUtils.exceptionToString(rollbackEx));
        }
      }
      this.restoreClusterStatus(request, spaceId, spaceName, localhost, channelNames);
      throw ex;

    }
    // Reached on success and also after a ServiceUnavailableException, so the sender is
    // acknowledged even when the cluster update was incomplete.
    return request.answer(new MoveRoomAck());
  }


  /**
   * Resolves each channel migration context to its room id and current cluster name, then passes
   * both to the callback. A missing context, room id or name throws IllegalStateException before
   * the callback runs for that channel, so earlier channels have already been handled. The
   * callback returns Void only to fit BiFunction, and callers return null.
   */
  private void iterateOverChannels(
      final String spaceId,
      final Collection<String> channelContexts,
      final BiFunction<String, String, Void> iteration
  ) {
    for (final String channelContextId : channelContexts) {
      final MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext(channelContextId)
          .orElseThrow(
              () -> new IllegalStateException(
                  "Failed to finalize the space on the database, missing channel context " + channelContextId
              )
          );
      final String channelId = channelContext
          .getRoomId()
          .orElseThrow(
              () -> new IllegalStateException("A room id has not been set in the current channel context," +
                  " but it is mandatory to update the whole cluster status. " +
                  "Aborting the move operation for space " + spaceId + " before committing in the database")
          );
      final String channelName = mClusterResolver.resolveRoomName(channelId).orElseThrow(
          () -> new IllegalStateException("The room should exists and have a name, but it was not found. The move operation is inconsistent!")
      );
      iteration.apply(channelId, channelName);
    }
  }

  /**
   * Undoes a takeover. The space is removed from this server and re-added under the sending
   * server, and each channel removed from the sending server is re-registered there with the name
   * recorded when it was removed.
   */
  private void restoreClusterStatus(
      InternalRequest request,
      String spaceId,
      String spaceName,
      String localhost,
      Map<String, String> channelNames
  ) {
    // Applies the takeover's cluster calls in reverse. The space is removed from localhost even
    // when the failure came before it was added there.
    mClusterResolver.removeRoom(spaceId, Optional.empty(), localhost);
    mClusterResolver.addRoom(spaceId, spaceName, Optional.empty(), request.getFromServer());
    for (Map.Entry<String, String> channel : channelNames.entrySet()) {
      mClusterResolver.removeRoom(channel.getKey(), Optional.of(spaceId), localhost);
      mClusterResolver.addRoom(channel.getKey(), channel.getValue(), Optional.of(spaceId), request.getFromServer());
    }
  }

  private InternalAnswer parseMetadata(
      InternalRequest request,
      MoveRoomPayload payloadWrapper,
      MoveSpaceContext moveContext
  ) throws ContainerDecoderException {

    // A malformed payload throws ContainerDecoderException before anything is written, and execute
    // turns that into the ERROR state.
    final SpaceMetadata metadata = mMoveRoomMessageFactory.forTypeSpaceMetadata()
        .decode(payloadWrapper.getPayload());
    // Stored before the inserts so the takeover and the channel check can find the space id; it
    // stays set even if the insert below fails.
    moveContext.setRoomId(Optional.of(metadata.getAddress()));
    try {
      final String roomHash = TeamUtils.encodeUuidHash(metadata.getAddress(), mClock);

      final String[] split = metadata.getAddress().split("@");

      Optional<String> domainName;
      if (split.length == 2 && mProvisioning.getDomainByName(split[1]) != null) {
        domainName = Optional.of(split[1]);
      } else {
        // The fallback takes the domain of the first subscriber whose user id resolves to an
        // account, in subscription order.
        domainName = Optional.of(
            metadata.getSubscriptions().stream()
                .map(MigrationSubscription::getUserId)
                .map(mProvisioning::getAccountById)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null)
        ).map(Account::getDomainName);
      }

      // Written on the migration connection and not committed until the takeover, so a rollback
      // there can still discard it.
      mRoomStatements.insertSpace(
          moveContext.getConnection(),
          metadata.getAddress(),
          metadata.getName(),
          metadata.getTopic(),
          metadata.getResource(),
          new LinkedList<>(metadata.getOwners()),
          domainName,
          Optional.of(roomHash)
      );
    } catch (SQLException ex) {
      moveContext.setState(MoveSpaceProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(
          request,
          ex,
          "Impossible to insert space with address " + metadata.getAddress() + ". Migration Id: " + payloadWrapper.getMigrationId() +
              ". All the children channels will abort too"
      );
    }
    // Subscriptions are inserted one at a time; the first failure stops the loop and returns an
    // error, and the earlier rows stay only on the uncommitted connection.
    for (final MigrationSubscription subscription : metadata.getSubscriptions()) {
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
        moveContext.setState(MoveSpaceProgressState.ERROR);
        return GenericMoveRoomUtils.handleSQLException(
            request,
            ex,
            "Impossible to insert subscription for user " + subscription.getUserId() + " into space " + subscription.getRoomAddress() +
                ". Migration Id: " + payloadWrapper.getMigrationId()
        );
      }
    }

    return request.answer(new MoveRoomAck());
  }

  /**
   * Checks each child channel migration listed on the space context. It returns an error answer
   * for the first channel not in END, or empty when all are done, including when the space has no
   * channels. A listed id with no context throws IllegalStateException, which execute does not
   * catch.
   */
  private Optional<InternalAnswer> performChannelsStatusCheck(
      InternalRequest request,
      MoveSpaceContext moveContext,
      MoveRoomPayload payloadWrapper
  ) {
    for (final String channelContextId : moveContext.getChannelsMigrationIds()) {
      final MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext(channelContextId)
          .orElseThrow(
              () -> new IllegalStateException(
                  "Channel id is listed as a child of space " + moveContext.getRoomId()
                      + " but was not found in the migration id " + payloadWrapper.getMigrationId()
              ));

      if (!MoveChannelProgressState.END.equals(channelContext.getState())) {
        // The error details carry the channel's room id and parent id when they are known, plus
        // its current state, so the sender can tell which channel is still pending.
        final Container additionalDetails = new ContainerImpl();
        channelContext.getRoomId().ifPresent(id -> additionalDetails.putString("id", id));
        channelContext.getParentRoomId().ifPresent(parentId -> additionalDetails.putString("parent_id", parentId));
        additionalDetails.putString("status", channelContext.getState().toString());
        return Optional.of(request.answer(new InternalApiError(
            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
            additionalDetails,
            "The channel " + channelContext.getRoomId().orElse("")
                + " has not completed the migration. All the channels for space migration with id: "
                + payloadWrapper.getMigrationId() + " must be transferred before sending the migration message " + "move_room_end_migration_channels"
        )));
      }
    }
    return Optional.empty();
  }
}
