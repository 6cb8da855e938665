/*
 * Handles a full request in a fixed order. First it checks the API version, the licence feature
 * and video server availability, then it reads the body fields and locates the room. A room held
 * by another server is forwarded there unchanged as a full request, so the same checks run again
 * on that server, which finds itself local. On the room's server the caller must be an owner and
 * the user must be in the queue. The queue entry is then updated or removed, events go out, and
 * the answer is an empty 200.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.QueueStatus;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.events.QueuedUserAcceptedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.QueuedUserRejectedEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.tordara.jalretia.lib.log.ZELog;

import java.sql.SQLException;
import java.util.List;

import org.openzal.zal.Provisioning;

/**
 * Lets a moderator accept or reject a user waiting in a room's queue. It exists only from API 17.
 *
 * { "room_id":"...", "user_id":"...", "accepted":true | false }
 *
 * An accepted user stays in the queue as accepted; a rejected one leaves it. The room members and
 * the queued user are told with a queued_user_accepted or queued_user_rejected event.
 */
public class AuditQueuedUserApi implements Api
{
  private final RoomStatements         mRoomStatements;
  private final ClusterResolver        mClusterResolver;
  private final Provisioning           mProvisioning;
  private final RequestRouter          mRequestRouter;
  private final EventHandler           mEventHandler;
  private final VideoServerPoolService mVideoServerPoolService;
  private final LicenseManager         mLicenseManager;

  @Inject
  public AuditQueuedUserApi(
    RoomStatements roomStatements,
    ClusterResolver clusterResolver,
    Provisioning provisioning,
    RequestRouter requestRouter,
    EventHandler eventHandler,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mRoomStatements = roomStatements;
    mClusterResolver = clusterResolver;
    mProvisioning = provisioning;
    mRequestRouter = requestRouter;
    mEventHandler = eventHandler;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request)
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Below version 17 the call fails exactly as an unknown API name would.
    if (request.getApiVersion() < 17)
    {
      throw new UnknownApi(request.getApiName());
    }
    // Partial requests are refused, which is why the forward to the room's server below is sent as
    // full.
    if (request.isPartial())
    {
      throw new UnsupportedOperationException();
    }

    // The licence's chat module must carry meeting_rooms_features as true; an absent key counts as
    // false.
    if (!(Boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false))
    {
      // Written out in full because the unqualified ServiceUnavailableException in the throws
      // clause resolves to the api package's own type.
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "meeting_rooms_features_not_supported", "Meeting rooms features are not supported").fillRequestAnswer(request);
    }
    else if (!mVideoServerPoolService.hasInstancesConfigured())
    {
      // Video servers are checked only after the licence: first that any instance is configured,
      // then that one is connected, each with its own error code.
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "videoserver_not_configured", "There are no video server instances configured").fillRequestAnswer(request);
    }
    else if (!mVideoServerPoolService.hasActiveConnection())
    {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "videoserver_unavailable", "Video server is unavailable").fillRequestAnswer(request);
    }

    final String roomId = request.getBody().getString("room_id");
    final String queuedUserId = request.getBody().getString("user_id");
    final boolean accepted = request.getBody().getBoolean("accepted");

    // An id of a one-to-one conversation is refused with 403 before the cluster is asked.
    if (TeamUtils.isSingleConversationId(roomId))
    {
      return new ForbiddenException("invalid_conversation_type", "Invalid conversation type").fillRequestAnswer(request);
    }

    final Optional<String> server = mClusterResolver.resolveRoom(roomId);
    // When resolveRoom names no server holding the room, the answer is 404.
    if (!server.hasValue())
    {
      return new NotFoundException("room_not_found", "Room " + roomId + " not found on " + request.getToServer())
        .fillRequestAnswer(request);
    }

    final String localServer = mProvisioning.getLocalServer().getName();
    if (!localServer.equals(server.get()))
    {
      // The request is forwarded with the caller's user id, version, name and body, and its answer
      // is restated for the caller's request with from.
      return mRequestRouter.processRequest(new Request(
        server.get(),
        localServer,
        request.getUserId(),
        request.getApiVersion(),
        request.getApiName(),
        false,
        request.getBody()
      )).from(request);
    }

    // From here on, only this server's room tables are read.
    final Optional<RoomType> roomType = mRoomStatements.getRoomType(roomId);
    if (!roomType.hasValue())
    {
      return new NotFoundException("room_type_not_found", "Room type not found").fillRequestAnswer(request);
    }

    final List<String> owners = mRoomStatements.getOwners(roomId);
    // Only owners may accept or reject; the caller's user id must be among them.
    if (!owners.contains(request.getUserId()))
    {
      return new ForbiddenException("user_is_not_a_moderator", "User " + request.getUserId()
        + " is not a moderator of the room").fillRequestAnswer(request);
    }

    // A user with no queue status for this room can be neither accepted nor rejected, whatever the
    // accepted flag says.
    final Optional<QueueStatus> status = mRoomStatements.checkRoomQueueStatus(queuedUserId, roomId);
    if (!status.hasValue())
    {
      return new BadRequestException("user_is_not_in_the_queue", "User "
        + queuedUserId + " is not in the queue for this room " + roomId).fillRequestAnswer(request);
    }

    if (accepted)
    {
      // Acceptance keeps the queue entry and sets it to ACCEPTED; rejection below deletes it.
      mRoomStatements.updateQueuedUserStatus(queuedUserId, roomId, QueueStatus.ACCEPTED);
      final QueuedUserAcceptedEvent event = new QueuedUserAcceptedEvent(roomId, queuedUserId);
      mEventHandler.notifyMembersEvent(request.getUserId(), roomId, roomType.get(), "queued_user_accepted", event.encode(), 17, 18);
      // The queued user is notified separately from the room members, with its own encoded copy of
      // the event.
      mEventHandler.notifyUser(request.getUserId(), queuedUserId, 17, 18, "queued_user_accepted", event.encode());
    }
    else
    {
      mRoomStatements.removeQueuedUser(queuedUserId, roomId);
      final QueuedUserRejectedEvent event = new QueuedUserRejectedEvent(roomId, queuedUserId);
      mEventHandler.notifyMembersEvent(request.getUserId(), roomId, roomType.get(), "queued_user_rejected", event.encode(), 17, 18);
      mEventHandler.notifyUser(request.getUserId(), queuedUserId, 17, 18, "queued_user_rejected", event.encode());
    }

    ZELog.chat.info("User " + request.getUserId() + (accepted ? " accepted " : " rejected ") + queuedUserId
      + " in the waiting room of " + roomId);
    // The change reaches clients through the events; the answer body is empty.
    return request.answer(200, new ContainerImpl());
  }
}
