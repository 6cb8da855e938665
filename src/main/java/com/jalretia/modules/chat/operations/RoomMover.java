/*
 * Moves one chat room, either a group or a space with its channels, from the local server to a
 * destination server, then deletes the local copy. move validates the room, publishes its title to
 * the feedback and runs a handshake whose answer carries the migration ids. The type-specific
 * method sends the content through the matching sender, registers the room in ClusterResolver
 * under the destination, and requests takeover. If takeover reports an error, the registration is
 * pointed back at the local server and a RuntimeException is thrown, so local data is deleted only
 * after takeover succeeds.
 */
package com.jalretia.modules.chat.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.internalApi.InternalAnswer;
import com.jalretia.modules.chat.v3.internalApi.InternalRequest;
import com.jalretia.modules.chat.v3.internalApi.InternalRequestRouter;
import com.jalretia.modules.chat.v3.internalApi.MeetingExistsOnRoomException;
import com.jalretia.modules.chat.v3.internalApi.MigrationTakeover;
import com.jalretia.modules.chat.v3.internalApi.MoveChannelSender;
import com.jalretia.modules.chat.v3.internalApi.MoveGroupSender;
import com.jalretia.modules.chat.v3.internalApi.MoveRoomHandshake;
import com.jalretia.modules.chat.v3.internalApi.MoveRoomHandshakeAnswer;
import com.jalretia.modules.chat.v3.internalApi.MoveRoomMessageFactory;
import com.jalretia.modules.chat.v3.internalApi.MoveRoomPayload;
import com.jalretia.modules.chat.v3.internalApi.MoveRoomType;
import com.jalretia.modules.chat.v3.internalApi.MoveSpaceSender;
import com.jalretia.modules.chat.v3.internalApi.RoomTypeNotFoundException;
import com.jalretia.modules.chat.v3.internalApi.UnknownInternalApiException;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

class RoomMover
{
  private static final String UNKNOWN_ROOM_NAME = "unknown";

  private final RoomStatements mRoomStatements;
  private final MoveGroupSender mMoveGroupSender;
  private final MoveSpaceSender mMoveSpaceSender;
  private final MoveChannelSender mMoveChannelSender;
  private final ImMessageStatements mImMessageStatements;
  private final Provisioning mProvisioning;
  private final InternalRequestRouter mInternalRequestRouter;
  private final MoveRoomMessageFactory mMoveRoomMessageFactory;
  private final ClusterResolver mClusterResolver;
  private final MeetingsApplicationHandler mMeetingsApplicationHandler;

  @Inject
  RoomMover(
    RoomStatements roomStatements,
    MoveGroupSender moveGroupSender,
    MoveSpaceSender moveSpaceSender,
    MoveChannelSender moveChannelSender,
    ImMessageStatements imMessageStatements,
    Provisioning provisioning,
    InternalRequestRouter internalRequestRouter,
    MoveRoomMessageFactory moveRoomMessageFactory,
    ClusterResolver clusterResolver,
    MeetingsApplicationHandler meetingsApplicationHandler
  )
  {
    mRoomStatements = roomStatements;
    mMoveGroupSender = moveGroupSender;
    mMoveSpaceSender = moveSpaceSender;
    mMoveChannelSender = moveChannelSender;
    mImMessageStatements = imMessageStatements;
    mProvisioning = provisioning;
    mInternalRequestRouter = internalRequestRouter;
    mMoveRoomMessageFactory = moveRoomMessageFactory;
    mClusterResolver = clusterResolver;
    mMeetingsApplicationHandler = meetingsApplicationHandler;
  }

  void move(
    GenericOperationStopper operationStopper,
    MoveRoomFeedback moveRoomFeedback,
    FeedbackProviderImpl feedbackProvider,
    String roomId,
    Server destination
  )
    throws OperationBlockingError, UnknownInternalApiException, SQLException, TimeoutError,
    ServiceUnavailableException
  {
    // A stop requested before this point ends the move before the room is looked up or the
    // destination is contacted.
    operationStopper.checkIfOperationIsStopping();

    // A room without a stored type cannot be mapped to a MoveRoomType, so it is rejected before
    // any remote call; a room with an active meeting is rejected the same way just below.
    final Optional<RoomType> roomType = mRoomStatements.getRoomType(roomId);
    if (!roomType.hasValue()) {
      throw new RoomTypeNotFoundException(roomId);
    }
    if (mMeetingsApplicationHandler.isPresentByRoomId(roomId)) {
      throw new MeetingExistsOnRoomException(roomId);
    }

    // The title is published before the handshake, so the feedback already names the room during
    // the handshake and the transfer.
    moveRoomFeedback.setCurrentRoomName(TeamUtils.getRoomTitle(mRoomStatements,mProvisioning, roomId, roomType.get()));
    feedbackProvider.update();
    MoveRoomType moveRoomType = MoveRoomType.fromRoomType(roomType.get());
    // The first element is the space's channel set, which is empty for a group, and the second is
    // the destination's handshake answer carrying the migration ids.
    Pair<Collection<String>, MoveRoomHandshakeAnswer> channelsAndIds = setupMoveOperation(moveRoomType, roomId, destination);

    // This is the last stop point before content is sent; the handshake with the destination has
    // already happened by now.
    operationStopper.checkIfOperationIsStopping();
    MoveRoomHandshakeAnswer handshakeAnswer = channelsAndIds.getSecond();
    switch (moveRoomType) {
      case GROUP:
        moveGroup(
          handshakeAnswer,
          operationStopper,
          moveRoomFeedback, feedbackProvider, roomId, destination
        );
        break;
      case SPACE:
        moveSpace(
          channelsAndIds.getFirst(),
          handshakeAnswer.getMigrationId(),
          handshakeAnswer.getChildrenMigrationIds(),
          operationStopper,
          moveRoomFeedback,
          feedbackProvider,
          roomId,
          destination
        );
        break;
    }
  }

  private void moveGroup(
    MoveRoomHandshakeAnswer moveRoomMigrationIds,
    GenericOperationStopper operationStopper,
    MoveRoomFeedback moveRoomFeedback,
    FeedbackProviderImpl feedbackProvider,
    String roomId,
    Server destination
  ) throws ServiceUnavailableException, TimeoutError, StoppedByUserError, SQLException, UnknownInternalApiException {

    ZELog.chat.info("Starting group migration with id " + moveRoomMigrationIds.getMigrationId());
    // The sender reports a remote failure by returning an error instead of throwing; turning it
    // into a RuntimeException keeps the re-registration and the deletion below from running.
    mMoveGroupSender.move(operationStopper, moveRoomFeedback, feedbackProvider, moveRoomMigrationIds.getMigrationId(), roomId, destination)
      .ifPresent(error -> {
        throw new RuntimeException("An error occurred while moving the group " + roomId
          + ":\nError code: " + error.getErrorCode()
          + "\nAdditional description (consider it for reporting purposes): " + error.getDebugDescription());
      });
    ZELog.chat.info("Messages transferred for group move with id " + moveRoomMigrationIds.getMigrationId());
    // This is the last chance to stop before the cluster registration changes; after it, the
    // method either completes the takeover or restores the registration.
    operationStopper.checkIfOperationIsStopping();
    ZELog.chat.info("Finalising takeover for group with move id " + moveRoomMigrationIds.getMigrationId() + "...");
    final String localhost = mProvisioning.getLocalServer().getName();
    // The room is registered under the destination before the takeover request and is restored to
    // localhost below if the takeover fails.
    mClusterResolver.removeRoom(roomId, Optional.empty(), localhost);
    mClusterResolver.addRoom(
      roomId,
      TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, roomId, RoomType.Group),
      Optional.empty(),
      destination.getName()
    );
    // The takeover goes to the group receiver on the destination with the same migration id the
    // transfer used.
    InternalAnswer takeoverOutput = mInternalRequestRouter.processRequest(
      new InternalRequest(
        localhost,
        destination.getName(),
        6,
        "move_room_group_receiver",
        new MoveRoomPayload(moveRoomMigrationIds.getMigrationId(), new MigrationTakeover().encode()).encode()
      )
    );
    // Undoes the re-registration, removing the destination entry and adding localhost back, then
    // throws so the local data below is kept.
    takeoverOutput.getError().ifPresent(error -> {
      mClusterResolver.removeRoom(roomId, Optional.empty(), destination.getName());
      mClusterResolver.addRoom(
        roomId,
        TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, roomId, RoomType.Group),
        Optional.empty(),
        localhost
      );
      throw new RuntimeException("The migration finalization failed for the group " + roomId
        + ".\nError code: " + error.getErrorCode()
        + "\nAdditional description (consider it for reporting purposes): " + error.getDebugDescription());
    });
    // Reached only after a successful takeover, so the local messages, subscriptions and metadata
    // are removed only once the destination has accepted the room.
    deleteRoom(roomId, RoomType.Group);
    ZELog.chat.info("Move group for migration id " + moveRoomMigrationIds.getMigrationId() + " completed");
  }

  private void moveSpace(
    Collection<String> channels,
    String migrationId,
    Collection<String> childrenMigrationIds,
    GenericOperationStopper operationStopper,
    MoveRoomFeedback moveRoomFeedback,
    FeedbackProviderImpl feedbackProvider,
    String roomId,
    Server destination
  ) throws ServiceUnavailableException, TimeoutError, StoppedByUserError, SQLException, UnknownInternalApiException {
    ZELog.chat.info("Starting space migration with id " + migrationId);
    // The space's own content moves first, under the parent migration id, before any of its
    // channels.
    mMoveSpaceSender.move(operationStopper, moveRoomFeedback, feedbackProvider, migrationId, roomId, destination)
      .ifPresent(error -> {
        throw new RuntimeException("An error occurred while moving the space " + roomId
          + ":\nError code: " + error.getErrorCode()
          + "\nAdditional description (consider it for reporting purposes): " + error.getDebugDescription());
      });
    ZELog.chat.info("Messages transferred for space move with id "+ migrationId);
    // Child migration ids are paired with channels by position: the first channel iterated takes
    // the first id, the second takes the second, and so on. If there are fewer ids than channels,
    // next() throws NoSuchElementException.
    final Iterator<String> iterator = childrenMigrationIds.iterator();
    for (String channel : channels) {
      // Checked before each channel, so a stop leaves earlier channels transferred while the space
      // stays registered locally and nothing is deleted.
      operationStopper.checkIfOperationIsStopping();
      final String channelMigId = iterator.next();
      ZELog.chat.info("Starting channel transfer. Id: " + channelMigId + ". Space parent move id: " + migrationId);
      moveChannel(migrationId, channelMigId, channel, operationStopper, moveRoomFeedback, feedbackProvider, destination);
      ZELog.chat.info("Channel migration "+ channelMigId + " completed. Space parent move id: "+ migrationId);
    }
    operationStopper.checkIfOperationIsStopping();
    ZELog.chat.info("Finalising takeover for space with move id " + migrationId + "...");
    final String localhost = mProvisioning.getLocalServer().getName();
    mClusterResolver.removeRoom(roomId, Optional.empty(), localhost);
    mClusterResolver.addRoom(
      roomId,
      TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, roomId, RoomType.Space),
      Optional.empty(),
      destination.getName()
    );
    // Each channel is re-registered with the space id as its parent, the same parent used when it
    // is removed here and restored on failure.
    for (String channel : channels) {
      mClusterResolver.removeRoom(channel, Optional.of(roomId), localhost);
      mClusterResolver.addRoom(
        channel,
        TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, channel, RoomType.Channel),
        Optional.of(roomId),
        destination.getName()
      );
    }
    InternalAnswer takeoverOutput = mInternalRequestRouter.processRequest(
      new InternalRequest(
        localhost,
        destination.getName(),
        6,
        "move_room_space_receiver",
        new MoveRoomPayload(migrationId, new MigrationTakeover().encode()).encode()
      )
    );
    // On a takeover error, both the space and every channel are pointed back at localhost before
    // the throw, so the cluster registration matches the data that is kept locally.
    takeoverOutput.getError().ifPresent(error -> {
      mClusterResolver.removeRoom(roomId, Optional.empty(), destination.getName());
      mClusterResolver.addRoom(
        roomId,
        TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, roomId, RoomType.Space),
        Optional.empty(),
        localhost
      );
      for (String channel: channels) {
        mClusterResolver.removeRoom(channel, Optional.of(roomId), destination.getName());
        mClusterResolver.addRoom(
          channel,
          TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, channel, RoomType.Channel),
          Optional.of(roomId),
          localhost
        );
      }
      throw new RuntimeException("The migration finalization failed for the space " + roomId
        + ".\nError code: " + error.getErrorCode()
        + "\nAdditional description (consider it for reporting purposes): " + error.getDebugDescription());
    });
    // Channels are deleted before the space itself, and all of these deletions happen only after
    // the takeover has succeeded.
    for (String channel : channels) {
      deleteRoom(channel, RoomType.Channel);
    }
    deleteRoom(roomId, RoomType.Space);
    ZELog.chat.info("Move space for id " + migrationId + " completed");
  }

  private void moveChannel(
    String parentId,
    String migrationId,
    String channelAddress,
    GenericOperationStopper operationStopper,
    MoveRoomFeedback moveRoomFeedback,
    FeedbackProviderImpl feedbackProvider,
    Server destination
  ) throws UnknownInternalApiException, SQLException, TimeoutError, ServiceUnavailableException,
    StoppedByUserError {
    // An error returned for one channel ends the whole space move, so later channels are not sent
    // and the registration and local data stay as they were.
    mMoveChannelSender.move(operationStopper, moveRoomFeedback, feedbackProvider, migrationId, channelAddress, destination)
      .ifPresent(error -> {
      throw new RuntimeException("An error occurred while moving the channel "
        + channelAddress + " of space " + parentId
        + ":\nError code: " + error.getErrorCode()
        + "\nAdditional description (consider it for reporting purposes): " + error.getDebugDescription());
    });
  }

  private Pair<Collection<String>, MoveRoomHandshakeAnswer> setupMoveOperation(
    MoveRoomType moveRoomType,
    String roomId,
    Server destination
  ) throws SQLException, TimeoutError, ServiceUnavailableException, UnknownInternalApiException
  {
    // Stays 0 for a group, so only a space reports a child count in the handshake.
    int roomChildren = 0;
    Collection<String> channels = Collections.emptySet();
    if (MoveRoomType.SPACE.equals(moveRoomType)) {
      // Keeps the first element of each channel pair whose second element equals roomId;
      // collecting into a set drops duplicate channel ids.
      channels = mRoomStatements.getChannels().stream()
        .filter(item -> item.getSecond().equals(roomId))
        .map(Pair::getFirst)
        .collect(Collectors.toSet());
      long totalChildrenCount = channels.size();
      // The check rejects a count of Integer.MAX_VALUE before the narrowing cast below.
      if(totalChildrenCount >= Integer.MAX_VALUE){
        throw new RuntimeException("Cannot move more than " + Integer.MAX_VALUE + " children");
      }
      roomChildren = (int) totalChildrenCount;
    }
    // The handshake carries the move type and the child count. With three channels, roomChildren
    // is 3, and moveSpace then pairs those channels with the child migration ids in the answer.
    InternalAnswer answer = mInternalRequestRouter.processRequest(
      new InternalRequest(
        mProvisioning.getLocalServer().getName(),
        destination.getName(),
        6,
        "move_room_negotiation_receiver",
        new MoveRoomHandshake(moveRoomType, roomChildren).encode()
      )
    );
    // A remote error here ends the move before any content is sent or any registration changes.
    answer.getError().ifPresent(error -> {
      throw new RuntimeException("There was an error processing the move room operation for " + roomId
        + ":\nError code: " + error.getErrorCode()
        + "\nAdditional description (consider it for reporting purposes): " + error.getDebugDescription()
      );
    });
    try {
      // A decoding failure is rethrown unchecked, so callers of move see it as a RuntimeException.
      return new Pair<>(
        channels,
        mMoveRoomMessageFactory.forTypeMoveRoomHandShakeAnswer().decode(answer.getBody().get())
      );
    } catch (ContainerDecoderException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Removes the room's messages, the subscriptions recorded under its address and its metadata for
   * the given type; it leaves the ClusterResolver unchanged.
   */
  private void deleteRoom(String roomId, RoomType roomType) throws SQLException
  {
    mImMessageStatements.deleteAllRoomMessages(roomId);
    mRoomStatements.removeSubscriptionByGroupAddress(roomId);
    mRoomStatements.deleteConversationMetadata(roomId, roomType);
  }
}
