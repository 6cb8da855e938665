/*
 * Receives a space and its channels migrated from another server, one protocol message per call to
 * execute, and drives a per-migration state machine kept in a MoveSpaceContext looked up by the
 * payload's migration id. Each state accepts specific message types: metadata inserts the space
 * and its subscriptions, the bulk steps insert mutes, clears, messages and acks until their own
 * end marker advances the state, and takeover commits and moves the cluster entries of the space
 * and its channels to this server. All database writes go through the connection held by the
 * context, which is committed in execTakeover. A decode failure, a failed step, or in most steps
 * an unexpected message type moves the context to ERROR, after which every further message is
 * refused.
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
 * Holds no per-migration state of its own: progress lives in the contexts held by
 * mMoveRoomContextManager and is looked up again on every call.
 */
@TeamInternalApi(
  name = "move_room_space_receiver",
  since = 4
)
public class MoveSpaceReceiverV4 implements InternalApi {

  /**
   * Source of the space and channel contexts; a space context carries the protocol state, the room
   * id, the child channel migration ids and the database connection shared by all calls of one
   * migration.
   */
  private final MoveRoomContextManager mMoveRoomContextManager;
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final RoomStatements         mRoomStatements;
  private final ImMessageStatements    mImMessageStatements;
  private final AckMessageStatements   mAckMessageStatements;
  /**
   * Records which server hosts each room, and its parent space; takeover moves entries from the
   * sending server to this one and restoreClusterStatus moves them back.
   */
  private final ClusterResolver        mClusterResolver;
  private final Provisioning           mProvisioning;
  private final EventRouter            mEventRouter;
  /**
   * Passed to TeamUtils.encodeUuidHash when deriving the room hash in parseMetadata.
   */
  private final Clock                  mClock;

  @Inject
  public MoveSpaceReceiverV4(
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
    // Declared outside the try so the decode-failure handler can mark the context as ERROR; it
    // stays empty when the outer body itself fails to decode, and then no state changes.
    Optional<MoveSpaceContext> optMoveContext = Optional.empty();
    try {
      final MoveRoomPayload payloadWrapper = mMoveRoomMessageFactory
        .forTypeMoveRoomPayload()
        .decode(request.getBody());

      // An unknown migration id is answered with MIGRATION_NOT_INITIALIZED and no context state is
      // touched.
      optMoveContext = mMoveRoomContextManager.getSpaceContext(payloadWrapper.getMigrationId());
      if (!optMoveContext.hasValue()) {
        return request.answer(new InternalApiError(
          MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(),
          new ContainerImpl(),
          "The migrationId " + payloadWrapper.getMigrationId() + " was not found on this server"
        ));
      }
      MoveSpaceContext moveContext = optMoveContext.get();

      // Every case returns, and each inner switch returns on all of its branches, so no case falls
      // through to the next.
      switch (moveContext.getState()) {
        case METADATA:
          final InternalAnswer answer = parseMetadata(request, payloadWrapper, moveContext);
          // A present answer body advances to BULK_MUTE; an empty one moves the migration to
          // ERROR.
          answer
            .getBody()
            .ifPresentOrElse(
              ok -> moveContext.setState(MoveSpaceProgressState.BULK_MUTE),
              () -> moveContext.setState(MoveSpaceProgressState.ERROR)
            );
          return answer;

        case BULK_MUTE:
          // A missing type becomes the empty string, which falls into the default branch and fails
          // the migration.
          final String receivedMessageType = payloadWrapper.getPayload().optString("type", "");
          switch (receivedMessageType) {
            case "migration_mute_bulk":
              // A bulk batch leaves the state at BULK_MUTE so more batches can follow; only an
              // answer with an empty body moves to ERROR.
              final InternalAnswer bulkMutesAnswer = GenericMoveRoomUtils.parseMutes(mMoveRoomMessageFactory, mRoomStatements, request, payloadWrapper, moveContext.getConnection());
              bulkMutesAnswer
                .getBody()
                .ifPresentOrElse(
                  ok -> {
                  },
                  () -> moveContext.setState(MoveSpaceProgressState.ERROR)
                );
              return bulkMutesAnswer;
            case "end_migration_mute_bulk":
              // The end marker is the only way out of the mute step; it advances to the clears
              // step and is acknowledged.
              moveContext.setState(MoveSpaceProgressState.BULK_CLEARS);
              return request.answer(new MoveRoomAck());
            default:
              // Any other type aborts the whole migration, not just this message.
              moveContext.setState(MoveSpaceProgressState.ERROR);
              return request.answer(new InternalApiError(
                MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                new ContainerImpl(),
                "The message type " +
                receivedMessageType +
                " was not expected at this time of the move space protocol. The accepted values in this step (" +
                MoveSpaceProgressState.BULK_MUTE +
                ") are " +
                "migration_mute_bulk" +
                " or " +
                "end_migration_mute_bulk"
              ));
          }
        case BULK_CLEARS:
          final String receivedClearType = payloadWrapper.getPayload().optString("type", "");
          switch (receivedClearType) {
            case "migration_clear_conversation_bulk":
              // Clears are parsed with mRoomStatements on the same connection as the mutes, again
              // keeping the state for further batches.
              final InternalAnswer bulkClearsAnswer = GenericMoveRoomUtils.parseClears(mMoveRoomMessageFactory, mRoomStatements, request, payloadWrapper, moveContext.getConnection());
              bulkClearsAnswer
                .getBody()
                .ifPresentOrElse(
                  ok -> {
                  },
                  () -> moveContext.setState(MoveSpaceProgressState.ERROR)
                );
              return bulkClearsAnswer;
            case "end_migration_clear_conversation_bulk":
              // Clears are done; message batches come next.
              moveContext.setState(MoveSpaceProgressState.BULK_MESSAGES);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveSpaceProgressState.ERROR);
              return request.answer(new InternalApiError(
                MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                new ContainerImpl(),
                "The message type " +
                receivedClearType +
                " was not expected at this time of the move space protocol. The accepted values in this step (" +
                MoveGroupProgressState.BULK_CLEARS +
                ") are " +
                "migration_clear_conversation_bulk" +
                " or " +
                "end_migration_clear_conversation_bulk"
              ));
          }

        case BULK_MESSAGES:
          final String receivedBulkMessageType = payloadWrapper.getPayload().optString("type", "");
          switch (receivedBulkMessageType) {
            case "migration_message_bulk":
              // Messages use the V2 bulk parser and mImMessageStatements; success keeps the state
              // so further batches are accepted.
              final InternalAnswer messagesAnswer = GenericMoveRoomUtils.parseMessageBulkV2(mMoveRoomMessageFactory, mImMessageStatements, request, payloadWrapper, moveContext.getConnection());
              messagesAnswer
                .getBody()
                .ifPresentOrElse(
                  ok -> {
                  },
                  () -> moveContext.setState(MoveSpaceProgressState.ERROR)
                );
              return messagesAnswer;
            case "end_migration_message_bulk":
              // Messages are done; acks come next.
              moveContext.setState(MoveSpaceProgressState.BULK_ACKS);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveSpaceProgressState.ERROR);
              return request.answer(new InternalApiError(
                MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                new ContainerImpl(),
                "The message type " +
                receivedBulkMessageType +
                " was not expected at this time of the move group protocol. The accepted values in this step (" +
                MoveSpaceProgressState.BULK_MESSAGES +
                ") are " +
                "migration_message_bulk" +
                " or " +
                "end_migration_message_bulk"
              ));
          }
        case BULK_ACKS:
          final String receivedAckType = payloadWrapper.getPayload().optString("type", "");
          switch (receivedAckType) {
            case "migration_ack_bulk":
              // Acks are written with mAckMessageStatements on the same connection as every other
              // step.
              InternalAnswer ackAnswer = GenericMoveRoomUtils.parseAckBulk(mMoveRoomMessageFactory, mAckMessageStatements,
              request, payloadWrapper, moveContext.getConnection());
              ackAnswer
                .getBody()
                .ifPresentOrElse(
                  ok -> {
                  },
                  () -> moveContext.setState(MoveSpaceProgressState.ERROR)
                );
              return ackAnswer;
            case "end_migration_ack_bulk":
              // Ending the ack bulk moves directly to TAKEOVER, so the next message is handled by
              // execTakeover.
              moveContext.setState(MoveSpaceProgressState.TAKEOVER);
              return request.answer(new MoveRoomAck());
            default:
              moveContext.setState(MoveSpaceProgressState.ERROR);
              return request.answer(
                new InternalApiError(
                MoveErrorType.UNEXPECTED_MESSAGE.toString(),
                new ContainerImpl(),
                "The message type " +
                receivedAckType +
                " was not expected at this time of the move space protocol. The accepted values in this step (" +
                MoveSpaceProgressState.BULK_ACKS +
                ") are " +
                "migration_ack_bulk" +
                " or " +
                "end_migration_ack_bulk"
              ));
          }
        case CHANNELS:
          final String messageType = payloadWrapper.getPayload().optString("type", "");
          // Only the channels end marker is accepted here, and it moves to TAKEOVER only once
          // every child channel context has reached END.
          if ("move_room_end_migration_channels".equals(messageType)) {
            final Optional<InternalAnswer> possibleError = performChannelsStatusCheck(request, moveContext, payloadWrapper);
            if (possibleError.hasValue()) {
              return possibleError.get();
            } else {
              moveContext.setState(MoveSpaceProgressState.TAKEOVER);
              return request.answer(new MoveRoomAck());
            }
          } else {
            // Unlike the other steps, a wrong type here answers an error but leaves the state at
            // CHANNELS.
            return request.answer(new InternalApiError(
              MoveErrorType.UNEXPECTED_MESSAGE.toString(),
              new ContainerImpl(),
              "At this point of the migration channels should be transferred, and only " +
              "move_room_end_migration_channels" +
              " is expected to be received by " +
              getClass().getSimpleName() +
              " when in step " + MoveSpaceProgressState.CHANNELS
            ));
          }
        case TAKEOVER:
          // On success the migration reaches END; exceptions other than ContainerDecoderException
          // are not caught in execute and leave the state as it was.
          final InternalAnswer takeover = execTakeover(request, payloadWrapper, moveContext);
          takeover.getBody()
            .ifPresentOrElse(
              ok -> moveContext.setState(MoveSpaceProgressState.END),
              () -> moveContext.setState(MoveSpaceProgressState.ERROR)
            );
          return takeover;
        case END:
          // A message after a completed migration is rejected and the context is marked ERROR.
          moveContext.setState(MoveSpaceProgressState.ERROR);
          return request.answer(new InternalApiError(
            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
            new ContainerImpl(),
            "The current migration id " +
            payloadWrapper.getMigrationId() +
            " already terminated, and now it is in a failed state"
          ));
        default:
          // Reached for ERROR and any state without its own case, so once in ERROR every later
          // message gets this answer.
          moveContext.setState(MoveSpaceProgressState.ERROR);
          return request.answer(new InternalApiError(
            MoveErrorType.UNEXPECTED_MESSAGE.toString(),
            new ContainerImpl(),
            "The current migration id " +
            payloadWrapper.getMigrationId() +
            " for this move group has end up in a " +
            MoveSpaceProgressState.ERROR +
            " state"
          ));
      }
    } catch (ContainerDecoderException ex) {
      // Decode failures of the outer body, the metadata or the takeover payload all land here; the
      // context is marked ERROR only when it had been found.
      optMoveContext.ifPresent(
        moveContext -> moveContext.setState(MoveSpaceProgressState.ERROR)
      );
      return request.answer(
        new InternalApiError(
          MoveErrorType.UNEXPECTED_MESSAGE.toString(),
          new ContainerImpl(),
          "An unexpected message for the move_room_space_receiver internal API protocol was " +
          "received. You must follow the protocol described in the documentation."
        )
      );
    }
  }

  /**
   * Commits the migrated data and moves hosting of the space and its channels to this server. The
   * order is: remove the space and each channel from the sending server, commit the context's
   * connection, then add the space and each channel here and notify a takeover for each. On an SQL
   * error the entries go back to the sender and the connection is rolled back; a
   * ServiceUnavailableException is only logged and the takeover is still acknowledged; any other
   * exception rolls back if nothing was committed, restores the entries and is rethrown.
   */
  private InternalAnswer execTakeover(
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    MoveSpaceContext moveContext
  ) throws ContainerDecoderException {
    // Decoding checks that the payload is a takeover message; a malformed one throws
    // ContainerDecoderException, which execute turns into ERROR.
    mMoveRoomMessageFactory.forTypeMigrationTakeover().decode(payloadWrapper.getPayload());

    DbHelper.DbConnection dbConnection = moveContext.getConnection();

    // Both lookups run before the try, so a missing room id or name throws IllegalStateException
    // with no cluster or database change made yet.
    final String spaceId = moveContext.getRoomId().orElseThrow(() -> new IllegalStateException("A room id has not been set in the current space context, but it is mandatory to update the whole cluster status. Aborting the move operation before committing in the database"));
    final String spaceName = mClusterResolver.resolveRoomName(spaceId).orElseThrow(() -> new IllegalStateException("The room should exists and have a name, but it was not found. The move operation is inconsistent!"));

    final String localhost = mProvisioning.getLocalServer().getName();
    // Filled with each channel just before its removal from the sender, in order, so a restore
    // re-adds exactly the channels touched, including one whose removal threw.
    final Map<String, String> channelNames = new LinkedHashMap<>();
    // Set right after the commit so the generic failure handler never rolls back a connection that
    // is already committed.
    boolean committed = false;
    try {
      // drop the space and its channels from the sending server before committing
      mClusterResolver.removeRoom(spaceId, Optional.empty(), request.getFromServer());
      // Each channel's name is resolved before it is removed, since restoreClusterStatus needs
      // that name to add it back on the sender.
      iterateOverChannels(spaceId, moveContext.getChannelsMigrationIds(), (channelId, channelName) -> {
        channelNames.put(channelId, channelName);
        mClusterResolver.removeRoom(channelId, Optional.of(spaceId), request.getFromServer());
        return null;
      });
      // The commit happens only after the sender no longer lists the space or any of its channels.
      dbConnection.commitAndClose();
      committed = true;

      // register the space on this server and notify the takeover
      mClusterResolver.addRoom(spaceId, spaceName, Optional.empty(), localhost);
      TeamInternalUtils.notifyTakeOver(
        Optional.empty(),
        spaceId,
        mProvisioning,
        mEventRouter
      );

      // Channel contexts are looked up again here; the title registered now comes from this
      // server's room statements rather than the names recorded in channelNames.
      for (String channelContextId : moveContext.getChannelsMigrationIds()) {
        MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext(channelContextId).orElseThrow(() -> new IllegalStateException("Failed to finalize the space on the database, missing channel context " + channelContextId));

        final String channelId = channelContext.getRoomId().orElseThrow(() -> new IllegalStateException("A room id has not been set in the current channel context, but it is mandatory to update the whole cluster status. Aborting the move operation for space " + spaceId + " before committing in the database"));
        // register the channel on this server under its parent space
        mClusterResolver.addRoom(channelId, TeamUtils.getRoomTitle(
          mRoomStatements, mProvisioning, channelId, RoomType.Channel), Optional.of(spaceId), localhost
        );
        TeamInternalUtils.notifyTakeOver(
          // parent space of the channel
          Optional.of(spaceId),
          channelId,
          mProvisioning,
          mEventRouter
        );
      }

      // Reached only when every addition and notification finished without an exception.
      moveContext.setCommitted(true);
    } catch (SQLException ex) {
      // The restore runs before the rollback so the sender lists the rooms again even if the
      // rollback fails; in that case the rollback error is answered instead of the original one.
      restoreClusterStatus(request, spaceId, spaceName, localhost, channelNames);
      try {
        dbConnection.rollbackAndClose();
        moveContext.setCommitted(true);
      } catch (SQLException ex2) {
        return GenericMoveRoomUtils.handleSQLException(
          request,
          ex2,
          "There was an error when trying to rollback a failed commit attempt during the takeover " +
          "for migration id: " + payloadWrapper.getMigrationId()
        );
      }
      moveContext.setState(MoveSpaceProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(
        request,
        ex,
        "Finalizing the move room for migration id " +
        payloadWrapper.getMigrationId() +
        " failed."
      );
    } catch (ServiceUnavailableException ex) {
      // Only the notifications after the commit throw this: the data is here, so the cluster
      // entries stay here.
      ZELog.chat.warn(
        "The move group " + payloadWrapper.getMigrationId() +
        " completed successfully, however the new room update failed to be performed correctly, hence the other servers " +
        "will not see the new room location correctly." + System.lineSeparator() +
        ZEUtils.exceptionToString(ex)
      );
    } catch (Exception ex) {
      // Covers unchecked failures such as the IllegalStateException thrown for a missing channel
      // context, room id or name.
      ZELog.chat.err(ZEUtils.exceptionToString(ex));
      // Rolled back only before the commit; after it, the data stays and only the cluster entries
      // are restored.
      if (!committed) {
        rollbackQuietly(dbConnection);
      }
      restoreClusterStatus(request, spaceId, spaceName, localhost, channelNames);
      // Rethrown unchanged, so it propagates out of execute, which only catches
      // ContainerDecoderException.
      throw ex;
    }

    // Reached on success and after a ServiceUnavailableException, so both cases are acknowledged
    // and execute moves the context to END.
    return request.answer(new MoveRoomAck());
  }

  /**
   * Used on the path where the original exception must still be rethrown, so a rollback error is
   * only logged.
   */
  private void rollbackQuietly(DbHelper.DbConnection dbConnection) {
    try {
      dbConnection.rollbackAndClose();
    } catch (SQLException ex) {
      ZELog.chat.err(ZEUtils.exceptionToString(ex));
    }
  }

  /**
   * For each channel context id, resolves the context, its room id and its current name from the
   * cluster resolver, then passes id and name to iteration. A missing context, room id or name
   * throws IllegalStateException before iteration runs for that channel, so channels earlier in
   * the collection have already been handled. The callback returns null only because BiFunction
   * needs a Void result.
   */
  private void iterateOverChannels(final String spaceId,
                                   final Collection<String> channelContexts,
                                   final BiFunction<String, String, Void> iteration) {
    for (String channelContextId : channelContexts) {
      MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext(channelContextId).orElseThrow(() -> new IllegalStateException("Failed to finalize the space on the database, missing channel context " + channelContextId));
      final String channelId = channelContext.getRoomId().orElseThrow(() -> new IllegalStateException("A room id has not been set in the current channel context, but it is mandatory to update the whole cluster status. Aborting the move operation for space " + spaceId + " before committing in the database"));
      final String channelName = mClusterResolver.resolveRoomName(channelId).orElseThrow(() -> new IllegalStateException("The room should exists and have a name, but it was not found. The move operation is inconsistent!"));

      iteration.apply(channelId, channelName);
    }
  }

  /**
   * The space is removed from this server and registered again on the sender. Each channel removed
   * from the sender is then removed from this server and re-added on the sender under its parent
   * space, with the name recorded when it was removed.
   */
  private void restoreClusterStatus(
    InternalRequest request,
    String spaceId,
    String spaceName,
    String localhost,
    Map<String, String> channelNames
  ) {
    // put the space and its channels back on the sending server
    mClusterResolver.removeRoom(spaceId, Optional.empty(), localhost);
    mClusterResolver.addRoom(spaceId, spaceName, Optional.empty(), request.getFromServer());
    // With an empty map, as when the first channel lookup fails, only the space itself is moved
    // back.
    for (Map.Entry<String, String> channel : channelNames.entrySet()) {
      mClusterResolver.removeRoom(channel.getKey(), Optional.of(spaceId), localhost);
      mClusterResolver.addRoom(channel.getKey(), channel.getValue(), Optional.of(spaceId), request.getFromServer());
    }
  }

  /**
   * Decodes the space metadata, records the space address as the context's room id, then inserts
   * the space row and one subscription row per subscriber through the context's connection. The
   * first SQL failure sets ERROR and returns an error answer, so later subscriptions are not
   * inserted; success returns an ack, which execute takes as the signal to move to BULK_MUTE.
   */
  private InternalAnswer parseMetadata(
    InternalRequest request,
    MoveRoomPayload payloadWrapper,
    MoveSpaceContext moveContext
  ) throws ContainerDecoderException {
    final SpaceMetadata metadata = mMoveRoomMessageFactory
      .forTypeSpaceMetadata()
      .decode(payloadWrapper.getPayload());

    // Set before any insert, so the room id is already in the context even when an insert below
    // fails.
    moveContext.setRoomId(Optional.of(metadata.getAddress()));

    try {
      final String roomHash = TeamUtils.encodeUuidHash(metadata.getAddress(), mClock);
      final Optional<String> domainName;
      // An address like local@domain splits into two parts, and the domain part is used only if
      // provisioning knows it; an address with no @ or with two, such as a@b@c giving three parts,
      // falls back to the subscribers.
      final String[] split = metadata.getAddress().split("@");
      if (split.length == 2) {
        if (mProvisioning.getDomainByName(split[1]) != null) {
          domainName = Optional.of(split[1]);
        } else {
          // Subscribers whose account lookup returns null are skipped, and the domain of the first
          // remaining account is used.
          domainName = Optional.of(
            metadata.getSubscriptions()
              .stream()
              .map(MigrationSubscription::getUserId)
              .map(mProvisioning::getAccountById)
              .filter(Objects::nonNull)
              .findFirst()
              .orElse(null)
          ).map(Account::getDomainName);
        }
      } else {
        domainName = Optional.of(
          metadata.getSubscriptions()
            .stream()
            .map(MigrationSubscription::getUserId)
            .map(mProvisioning::getAccountById)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null)
        ).map(Account::getDomainName);
      }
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
      // A failed space insert fails the whole space, and no subscription is attempted.
      moveContext.setState(MoveSpaceProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(
        request,
        ex,
        "Impossible to insert space with address " +
        metadata.getAddress() +
        ". Migration Id: " +
        payloadWrapper.getMigrationId() +
        ". All the children channels will abort too"
      );
    }

    // Subscriptions are inserted after the space row; each uses the room address carried in its
    // own entry of the payload.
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
        moveContext.setState(MoveSpaceProgressState.ERROR);
        return GenericMoveRoomUtils.handleSQLException(
          request,
          ex,
          "Impossible to insert subscription for user " +
          subscription.getUserId() +
          " into space " +
          subscription.getRoomAddress() +
          ". Migration Id: " +
          payloadWrapper.getMigrationId()
        );
      }
    }

    return request.answer(new MoveRoomAck());
  }

  /**
   * Returns the error answer for the first child channel whose context has not reached END, with
   * its id, parent id and status in the details. An empty result means every channel is done,
   * which holds trivially for a space with no channels. A listed channel id without a context
   * throws IllegalStateException instead of answering.
   */
  private Optional<InternalAnswer> performChannelsStatusCheck(
    final InternalRequest request,
    final MoveSpaceContext moveContext,
    final MoveRoomPayload payloadWrapper
  ) {
    for (String channelContextId : moveContext.getChannelsMigrationIds()) {
      MoveChannelContext channelContext = mMoveRoomContextManager.getChannelContext(channelContextId).orElseThrow(
        () -> new IllegalStateException("Channel id is listed as a child of space " +
                                        moveContext.getRoomId() +
                                        " but was not found in the migration id " +
                                        payloadWrapper.getMigrationId())
      );
      if (!MoveChannelProgressState.END.equals(channelContext.getState())) {
        final Container additionalDetails = new ContainerImpl();
        // id and parent_id are added only when the context has them; status is added in every
        // case.
        channelContext.getRoomId().ifPresent(id -> additionalDetails.putString("id", id));
        channelContext.getParentRoomId().ifPresent(parentId -> additionalDetails.putString("parent_id", parentId));
        additionalDetails.putString("status", channelContext.getState().toString());
        return Optional.of(request.answer(new InternalApiError(
          MoveErrorType.UNEXPECTED_MESSAGE.toString(),
          additionalDetails,
          "The channel " +
          channelContext.getRoomId().orElse("") +
          " has not completed the migration. All the channels for space " +
          "migration with id: " +
          payloadWrapper.getMigrationId() +
          " must be transferred before sending the migration message " +
          "move_room_end_migration_channels"
        )));
      }
    }
    return Optional.empty();
  }

}
