/*
 * Receives a space and its channels migrated from another server, one internal request at a time.
 * Each request carries a migration id whose MoveSpaceContext holds a progress state and a database
 * connection. execute decodes the request, looks up that context and dispatches on its state:
 * metadata first, then mute, clear, message and ack bulks, each phase closed by its end_ message,
 * and finally the takeover. Every insert uses the context's connection, which is committed only in
 * execTakeover, after the space and its channels are unregistered from the sender; they are then
 * registered here and takeover notifications are sent. Most unexpected messages and failed steps
 * move the context to ERROR.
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
import java.util.function.BiFunction;

import org.openzal.zal.Provisioning;

/**
 * Exposed as internal API move_room_space_receiver from protocol version 6; the same name appears
 * in the decode-failure message in execute.
 */
@TeamInternalApi(
    name = "move_room_space_receiver",
    since = 6
)
public class MoveSpaceReceiverV6 implements InternalApi
{
  /**
   * Source of the space context, looked up by migration id, and of each child channel's context,
   * looked up by channel migration id.
   */
  private final MoveRoomContextManager mMoveRoomContextManager;
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final RoomStatements         mRoomStatements;
  private final ImMessageStatements    mImMessageStatements;
  private final AckMessageStatements   mAckMessageStatements;
  /**
   * Cluster-wide registry of which server hosts each room; takeover unregisters rooms from the
   * sender and registers them here, and restoreClusterStatus reverses that.
   */
  private final ClusterResolver        mClusterResolver;
  /**
   * Used to read this server's name, under which rooms are registered after the commit.
   */
  private final Provisioning           mProvisioning;
  private final EventRouter            mEventRouter;

  @Inject
  public MoveSpaceReceiverV6(
      MoveRoomContextManager moveRoomContextManager,
      MoveRoomMessageFactory moveRoomMessageFactory,
      RoomStatements roomStatements,
      ImMessageStatements imMessageStatements,
      AckMessageStatements ackMessageStatements,
      ClusterResolver clusterResolver,
      Provisioning provisioning,
      EventRouter eventRouter
  )
  {
    mMoveRoomContextManager = moveRoomContextManager;
    mMoveRoomMessageFactory = moveRoomMessageFactory;
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mAckMessageStatements = ackMessageStatements;
    mClusterResolver = clusterResolver;
    mProvisioning = provisioning;
    mEventRouter = eventRouter;
  }

  @Override
  public InternalAnswer execute( InternalRequest request )
  {
    // Declared outside the try so the decode-failure handler can mark the context ERROR; it stays
    // empty when the body itself fails to decode, and then no state changes.
    Optional<MoveSpaceContext> optMoveContext = Optional.empty();
    try {
      MoveRoomPayload payloadWrapper = mMoveRoomMessageFactory.forTypeMoveRoomPayload().decode(request.getBody());
      optMoveContext = mMoveRoomContextManager.getSpaceContext(payloadWrapper.getMigrationId());
      if (!optMoveContext.hasValue()) {
        // An unknown migration id changes no state, since there is no context to update.
        return request.answer(new InternalApiError(MoveErrorType.MIGRATION_NOT_INITIALIZED.toString(), new ContainerImpl(), "The migrationId " + payloadWrapper.getMigrationId() + " was not found on this server"));
      } else {
        MoveSpaceContext moveContext = optMoveContext.get();
        String receivedMessageType;
        // The context state decides what the message must be. Requests for one migration must
        // arrive in protocol order, because each accepted end_ message or successful step advances
        // the state.
        switch(moveContext.getState()) {
          case METADATA: {
            InternalAnswer answer = this.parseMetadata(request, payloadWrapper, moveContext);
            // The code treats a present answer body as success, moving on to BULK_MUTE, and an
            // absent one as failure, moving to ERROR.
            answer.getBody().ifPresentOrElse((ok) -> {
              moveContext.setState(MoveSpaceProgressState.BULK_MUTE);
            }, () -> {
              moveContext.setState(MoveSpaceProgressState.ERROR);
            });
            return answer;
          }

          case BULK_MUTE:
            // A missing type reads as an empty string and falls to the default branch, which fails
            // the migration.
            receivedMessageType = payloadWrapper.getPayload().optString("type", "");
            switch(receivedMessageType) {
              case "migration_mute_bulk":
                // A data bulk keeps the state at BULK_MUTE so more bulks can follow; only
                // end_migration_mute_bulk moves on.
                InternalAnswer answer = GenericMoveRoomUtils.parseMutes(this.mMoveRoomMessageFactory, this.mRoomStatements, request, payloadWrapper, moveContext.getConnection());
                answer.getBody().ifPresentOrElse((ok) -> {
                }, () -> {
                  moveContext.setState(MoveSpaceProgressState.ERROR);
                });
                return answer;
              case "end_migration_mute_bulk":
                moveContext.setState(MoveSpaceProgressState.BULK_CLEARS);
                return request.answer(new MoveRoomAck());
              // Every branch of this inner switch returns, so the outer case never falls through
              // into BULK_CLEARS.
              default:
                moveContext.setState(MoveSpaceProgressState.ERROR);
                return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(), new StringBuilder().append("The message type ").append(receivedMessageType).append(" was not expected at this time of the move space protocol. The accepted values in this step (").append(MoveSpaceProgressState.BULK_MUTE).append(") are ").append("migration_mute_bulk").append(" or ").append("end_migration_mute_bulk").toString()));
            }
          case BULK_CLEARS:
            receivedMessageType = payloadWrapper.getPayload().optString("type", "");
            switch(receivedMessageType) {
              case "migration_clear_conversation_bulk":
                // As with mutes, clear bulks leave the state unchanged and only a failed parse
                // sets ERROR.
                InternalAnswer answer = GenericMoveRoomUtils.parseClears(this.mMoveRoomMessageFactory, this.mRoomStatements, request, payloadWrapper, moveContext.getConnection());
                answer.getBody().ifPresentOrElse((ok) -> {
                }, () -> {
                  moveContext.setState(MoveSpaceProgressState.ERROR);
                });
                return answer;
              case "end_migration_clear_conversation_bulk":
                moveContext.setState(MoveSpaceProgressState.BULK_MESSAGES);
                return request.answer(new MoveRoomAck());
              default:
                moveContext.setState(MoveSpaceProgressState.ERROR);
                return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(), new StringBuilder().append("The message type ").append(receivedMessageType).append(" was not expected at this time of the move space protocol. The accepted values in this step (").append(MoveGroupProgressState.BULK_CLEARS).append(") are ").append("migration_clear_conversation_bulk").append(" or ").append("end_migration_clear_conversation_bulk").toString()));
            }
          case BULK_MESSAGES:
            receivedMessageType = payloadWrapper.getPayload().optString("type", "");
            switch(receivedMessageType) {
              case "migration_message_bulk":
                // Message bulks are written through the context's connection, so nothing is
                // visible until the takeover commits.
                InternalAnswer answer = GenericMoveRoomUtils.parseMessageBulkV2(this.mMoveRoomMessageFactory, this.mImMessageStatements, request, payloadWrapper, moveContext.getConnection());
                answer.getBody().ifPresentOrElse((ok) -> {
                }, () -> {
                  moveContext.setState(MoveSpaceProgressState.ERROR);
                });
                return answer;
              case "end_migration_message_bulk":
                // After the message phase the receiver expects acks.
                moveContext.setState(MoveSpaceProgressState.BULK_ACKS);
                return request.answer(new MoveRoomAck());
              default:
                moveContext.setState(MoveSpaceProgressState.ERROR);
                return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(), new StringBuilder().append("The message type ").append(receivedMessageType).append(" was not expected at this time of the move group protocol. The accepted values in this step (").append(MoveSpaceProgressState.BULK_MESSAGES).append(") are ").append("migration_message_bulk").append(" or ").append("end_migration_message_bulk").toString()));
            }
          case BULK_ACKS:
            String receivedAckType = payloadWrapper.getPayload().optString("type", "");
            switch(receivedAckType) {
              case "migration_ack_bulk":
                // Ack bulks go through the ack statements on the same uncommitted connection.
                InternalAnswer answer = GenericMoveRoomUtils.parseAckBulk(this.mMoveRoomMessageFactory, this.mAckMessageStatements, request, payloadWrapper, moveContext.getConnection());
                answer.getBody().ifPresentOrElse((ok) -> {
                }, () -> {
                  moveContext.setState(MoveSpaceProgressState.ERROR);
                });
                return answer;
              case "end_migration_ack_bulk":
                // The end of the ack phase moves straight to TAKEOVER, so the next request must be
                // the takeover message.
                moveContext.setState(MoveSpaceProgressState.TAKEOVER);
                return request.answer(new MoveRoomAck());
              default:
                moveContext.setState(MoveSpaceProgressState.ERROR);
                return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(), new StringBuilder().append("The message type ").append(receivedAckType).append(" was not expected at this time of the move space protocol. The accepted values in this step (").append(MoveSpaceProgressState.BULK_ACKS).append(") are ").append("migration_ack_bulk").append(" or ").append("end_migration_ack_bulk").toString()));
            }
          case CHANNELS:
            String messageType = payloadWrapper.getPayload().optString("type", "");
            // A wrong message here returns an error but leaves the state unchanged, so a correct
            // end message can still follow.
            if (!"move_room_end_migration_channels".equals(messageType)) {
              return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(), "At this point of the migration channels should be transferred, and only move_room_end_migration_channels is expected to be received by " + this.getClass().getSimpleName() + " when in step " + MoveSpaceProgressState.CHANNELS));
            }

            // Fails when any child channel migration has not reached END. The space state is not
            // touched then, so the end message can be sent again later.
            Optional<InternalAnswer> possibleError = performChannelsStatusCheck(request, moveContext, payloadWrapper);
            if (possibleError.hasValue()) {
              return possibleError.get();
            }

            moveContext.setState(MoveSpaceProgressState.TAKEOVER);
            return request.answer(new MoveRoomAck());
          case TAKEOVER:
            // execTakeover commits the connection, so a present answer body here ends the
            // migration at END.
            InternalAnswer answer = execTakeover(request, payloadWrapper, moveContext);
            answer.getBody().ifPresentOrElse((ok) -> {
              moveContext.setState(MoveSpaceProgressState.END);
            }, () -> {
              moveContext.setState(MoveSpaceProgressState.ERROR);
            });
            return answer;
          case END:
            // Any message after END fails the migration, so a completed migration cannot be
            // replayed.
            moveContext.setState(MoveSpaceProgressState.ERROR);
            return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(), "The current migration id " + payloadWrapper.getMigrationId() + " already terminated, and now it is in a failed state"));
          default:
            moveContext.setState(MoveSpaceProgressState.ERROR);
            return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(), "The current migration id " + payloadWrapper.getMigrationId() + " for this move group has end up in a " + MoveSpaceProgressState.ERROR + " state"));

        }
      }
    } catch (ContainerDecoderException ex) {
      // Runs only when the context was found before decoding failed, for example when a step's
      // payload is malformed.
      optMoveContext.ifPresent((moveContext) -> {
        moveContext.setState(MoveSpaceProgressState.ERROR);
      });
      return request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), new ContainerImpl(), "An unexpected message for the " + "move_room_space_receiver" + " internal API protocol was received. You must follow the protocol described in the documentation."));
    }
  }

  private InternalAnswer execTakeover(InternalRequest request, MoveRoomPayload payloadWrapper, MoveSpaceContext moveContext)
      throws ContainerDecoderException
  {
    // The decoded takeover message is discarded; decoding only validates the payload, and a
    // malformed one throws to execute, which sets ERROR.
    this.mMoveRoomMessageFactory.forTypeMigrationTakeover().decode(payloadWrapper.getPayload());
    DbHelper.DbConnection dbConnection = moveContext.getConnection();
    // The space id and name are resolved before the registry is touched, so failing here leaves
    // the cluster state unchanged.
    String spaceId = moveContext.getRoomId().orElseThrow(() -> {
      return new IllegalStateException("A room id has not been set in the current space context, but it is mandatory to update the whole cluster status. Aborting the move operation before committing in the database");
    });
    String spaceName = this.mClusterResolver.resolveRoomName(spaceId).orElseThrow(() -> {
      return new IllegalStateException("The room should exists and have a name, but it was not found. The move operation is inconsistent!");
    });
    // Rooms are registered under this server's name once the data is committed.
    String localhost = this.mProvisioning.getLocalServer().getName();
    // Records each channel as it is unregistered, in order, so restoreClusterStatus puts back
    // exactly those channels with their original names.
    Map<String, String> channelNames = new LinkedHashMap<>();
    // Tells the generic handler whether the connection still needs a rollback.
    boolean committed = false;

    try {
      // The sender's registrations are removed before the commit; the rooms are registered here
      // only after it succeeds.
      this.mClusterResolver.removeRoom(spaceId, Optional.empty(), request.getFromServer());
      this.iterateOverChannels(spaceId, moveContext.getChannelsMigrationIds(), (channelId, channelName) -> {
        channelNames.put(channelId, channelName);
        this.mClusterResolver.removeRoom(channelId, Optional.of(spaceId), request.getFromServer());
        return null;
      });
      // Commits every insert made since the metadata step and closes the connection; later
      // failures cannot roll these rows back.
      dbConnection.commitAndClose();
      committed = true;
      this.mClusterResolver.addRoom(spaceId, spaceName, Optional.empty(), localhost);
      TeamInternalUtils.notifyTakeOver(Optional.empty(), spaceId, this.mProvisioning, this.mEventRouter);

      for (String channelContextId : moveContext.getChannelsMigrationIds()) {
        // Channel names for registration here come from the local room title, because the channels
        // were already unregistered from the sender.
        MoveChannelContext channelContext = this.mMoveRoomContextManager.getChannelContext(channelContextId).orElseThrow(() -> {
          return new IllegalStateException("Failed to finalize the space on the database, missing channel context " + channelContextId);
        });
        String channelId = channelContext.getRoomId().orElseThrow(() -> {
          return new IllegalStateException("A room id has not been set in the current channel context, but it is mandatory to update the whole cluster status. Aborting the move operation for space " + spaceId + " before committing in the database");
        });
        this.mClusterResolver.addRoom(channelId, TeamUtils.getRoomTitle(this.mRoomStatements, this.mProvisioning, channelId, RoomType.Channel), Optional.of(spaceId), localhost);
        TeamInternalUtils.notifyTakeOver(Optional.of(spaceId), channelId, this.mProvisioning, this.mEventRouter);
      }
      // Reached only when every registration and notification succeeded.
      moveContext.setCommitted(true);
    } catch (SQLException ex) {
      // The sender's registrations are put back before the rollback, so a failed rollback still
      // leaves the cluster pointing at the sender.
      this.restoreClusterStatus(request, spaceId, spaceName, localhost, channelNames);
      try {
        dbConnection.rollbackAndClose();
        moveContext.setCommitted(true);
      } catch (SQLException rollbackEx) {
        // A failed rollback is reported instead of the original commit error.
        return GenericMoveRoomUtils.handleSQLException(request, rollbackEx, "There was an error when trying to rollback a failed commit attempt during the takeover for migration id: " + payloadWrapper.getMigrationId());
      }

      moveContext.setState(MoveSpaceProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(request, ex, "Finalizing the move room for migration id " + payloadWrapper.getMigrationId() + " failed.");
    } catch (ServiceUnavailableException ex) {
      // Only the notifications after the commit throw this: the data is here, so the registry is
      // not pointed back at the sender. The request still gets a MoveRoomAck below; only a warning
      // is logged.
      ZELog.chat.warn("The move group " + payloadWrapper.getMigrationId() + " completed successfully, however the new room update failed to be performed correctly, hence the other servers will not see the new room location correctly." + System.lineSeparator() + ZEUtils.exceptionToString(ex));
    } catch (Exception ex) {
      // Any other failure, such as a missing channel context, is logged, rolled back if still
      // uncommitted, and rethrown after the registry is restored, so it propagates out of execute.
      ZELog.chat.err(ZEUtils.exceptionToString(ex));
      if (!committed) {
        try {
          dbConnection.rollbackAndClose();
        } catch (SQLException rollbackEx) {
          ZELog.chat.err(ZEUtils.exceptionToString(rollbackEx));
        }
      }
      this.restoreClusterStatus(request, spaceId, spaceName, localhost, channelNames);
      throw ex;
    }

    return request.answer(new MoveRoomAck());
  }

  /**
   * Resolves each channel context to its room id and registered name and hands both to the
   * callback; the callback's Void result is ignored.
   */
  private void iterateOverChannels(String spaceId, Collection<String> channelContexts, BiFunction<String, String, Void> iteration) {
    for (String channelContextId : channelContexts) {
      // A missing context or room id aborts the loop with an IllegalStateException; channels
      // handled earlier are already recorded by the caller.
      MoveChannelContext channelContext = this.mMoveRoomContextManager.getChannelContext(channelContextId).orElseThrow(() -> {
        return new IllegalStateException("Failed to finalize the space on the database, missing channel context " + channelContextId);
      });
      String channelId = channelContext.getRoomId().orElseThrow(() -> {
        return new IllegalStateException("A room id has not been set in the current channel context, but it is mandatory to update the whole cluster status. Aborting the move operation for space " + spaceId + " before committing in the database");
      });
      // The name is read before the callback unregisters the channel, while it can still be
      // resolved.
      String channelName = this.mClusterResolver.resolveRoomName(channelId).orElseThrow(() -> {
        return new IllegalStateException("The room should exists and have a name, but it was not found. The move operation is inconsistent!");
      });
      iteration.apply(channelId, channelName);
    }

  }

  /**
   * Undoes the ownership switch: the space and each channel removed from the sending server are
   * registered again there. Channel names are the ones recorded when the channels were removed.
   */
  private void restoreClusterStatus(InternalRequest request, String spaceId, String spaceName, String localhost, Map<String, String> channelNames) {
    // The space is restored whether or not it was already registered here, so one call covers
    // failures both before and after the commit.
    this.mClusterResolver.removeRoom(spaceId, Optional.empty(), localhost);
    this.mClusterResolver.addRoom(spaceId, spaceName, Optional.empty(), request.getFromServer());
    for (Map.Entry<String, String> channel : channelNames.entrySet()) {
      this.mClusterResolver.removeRoom(channel.getKey(), Optional.of(spaceId), localhost);
      // Removed from this server first and then added back at the sender, so a channel already
      // re-added here ends up registered once, at the sender.
      this.mClusterResolver.addRoom(channel.getKey(), channel.getValue(), Optional.of(spaceId), request.getFromServer());
    }
  }

  /**
   * Writes the space row and its subscriptions through the context's connection; nothing is
   * committed until the takeover.
   */
  private InternalAnswer parseMetadata(InternalRequest request, MoveRoomPayload payloadWrapper, MoveSpaceContext moveContext) throws ContainerDecoderException {
    SpaceMetadataV6 metadata = this.mMoveRoomMessageFactory.forTypeSpaceMetadataV6().decode(payloadWrapper.getPayload());
    // The room id is stored before the insert, so it is set even when the insert fails;
    // execTakeover needs it to find the space.
    moveContext.setRoomId(Optional.of(metadata.getAddress()));

    try {
      // Owners are passed to the insert as a LinkedList built from the decoded owners.
      this.mRoomStatements.insertSpace(moveContext.getConnection(), metadata.getAddress(), metadata.getName(), metadata.getTopic(), metadata.getResource(), new LinkedList(metadata.getOwners()), metadata.getDomain(), metadata.getHash());
    } catch (SQLException ex) {
      moveContext.setState(MoveSpaceProgressState.ERROR);
      return GenericMoveRoomUtils.handleSQLException(request, ex, "Impossible to insert space with address " + metadata.getAddress() + ". Migration Id: " + payloadWrapper.getMigrationId() + ". All the children channels will abort too");
    }

    // Subscriptions are inserted one by one; the first failure sets ERROR and returns, leaving
    // earlier rows on the uncommitted connection.
    for (MigrationSubscription subscription : metadata.getSubscriptions()) {
      try {
        this.mRoomStatements.insertSubscription(moveContext.getConnection(), subscription.getRoomAddress(), subscription.getUserId(), subscription.getJoinedTimestamp(), subscription.getLeftTimestamp(), subscription.isBanned(), subscription.canAccessArchive(), subscription.isTemporary());
      } catch (SQLException ex) {
        moveContext.setState(MoveSpaceProgressState.ERROR);
        return GenericMoveRoomUtils.handleSQLException(request, ex, "Impossible to insert subscription for user " + subscription.getUserId() + " into space " + subscription.getRoomAddress() + ". Migration Id: " + payloadWrapper.getMigrationId());
      }
    }

    // Answers a plain ack once the space and all its subscriptions are inserted.
    return request.answer(new MoveRoomAck());
  }

  /**
   * Returns an error answer for the first child channel whose migration is not at END, or empty
   * when all are done.
   */
  private Optional<InternalAnswer> performChannelsStatusCheck(InternalRequest request, MoveSpaceContext moveContext, MoveRoomPayload payloadWrapper) {
    for (String channelContextId : moveContext.getChannelsMigrationIds()) {
      // A channel listed in the space but unknown to the context manager throws instead of
      // returning an answer; execute does not catch it.
      MoveChannelContext channelContext = this.mMoveRoomContextManager.getChannelContext(channelContextId).orElseThrow(() -> {
        return new IllegalStateException("Channel id is listed as a child of space " + moveContext.getRoomId() + " but was not found in the migration id " + payloadWrapper.getMigrationId());
      });
      if (!MoveChannelProgressState.END.equals(channelContext.getState())) {
        // Additional details carry the channel id and parent id when known, plus its current
        // state, so the sender can see which channel is still pending.
        Container additionalDetails = new ContainerImpl();
        channelContext.getRoomId().ifPresent((id) -> {
          additionalDetails.putString("id", id);
        });
        channelContext.getParentRoomId().ifPresent((parentId) -> {
          additionalDetails.putString("parent_id", parentId);
        });
        additionalDetails.putString("status", channelContext.getState().toString());
        return Optional.of(request.answer(new InternalApiError(MoveErrorType.UNEXPECTED_MESSAGE.toString(), additionalDetails, new StringBuilder().append("The channel ").append(channelContext.getRoomId().orElse("")).append(" has not completed the migration. All the channels for space migration with id: ").append(payloadWrapper.getMigrationId()).append(" must be transferred before sending the migration message ").append("move_room_end_migration_channels").toString())));
      }
    }

    // An empty result lets the caller advance the space to TAKEOVER.
    return Optional.empty();
  }
}
