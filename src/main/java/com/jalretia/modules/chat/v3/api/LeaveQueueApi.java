/*
 * Takes the requesting user out of a room's waiting queue and tells the room members. Calls below
 * API version 17 are treated as an unknown API, and partial calls are refused. The license
 * feature, configured video server instances and an active connection are then checked in that
 * order, each with its own error code. The room id is decoded from the body, and
 * single-conversation ids are rejected. The request is forwarded to the room's owning server
 * unless that is this server, in which case the queue entry is deleted and a queued_user_left
 * event is sent.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v17.LeaveQueueDecoder;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.events.QueuedUserRemovedEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;

public class LeaveQueueApi implements Api
{
  private final RoomStatements        mRoomStatements;
  private final LeaveQueueDecoder     mLeaveQueueDecoder;
  private final ClusterResolver       mClusterResolver;
  private final Provisioning          mProvisioning;
  private final RequestRouter         mRequestRouter;
  private final EventHandler          mEventHandler;
  private final VideoServerPoolService mVideoServerPoolService;
  private final LicenseManager        mLicenseManager;

  @Inject
  public LeaveQueueApi(
    RoomStatements roomStatements,
    LeaveQueueDecoder leaveQueueDecoder,
    ClusterResolver clusterResolver,
    Provisioning provisioning,
    RequestRouter requestRouter,
    EventHandler eventHandler,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mRoomStatements = roomStatements;
    mLeaveQueueDecoder = leaveQueueDecoder;
    mClusterResolver = clusterResolver;
    mProvisioning = provisioning;
    mRequestRouter = requestRouter;
    mEventHandler = eventHandler;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(
    Request request
  )
    throws TimeoutError, SQLException, ServiceUnavailableException, ForbiddenException, ContainerDecoderException
  {

    final int apiVersion = request.getApiVersion();
    final String apiName = request.getApiName();

    // Thrown rather than answered, so to versions 16 and below this API does not exist.
    if (apiVersion < 17)
    {
      throw new UnknownApi(apiName);
    }

    if (request.isPartial())
    {
      throw new UnsupportedOperationException();
    }

    // A license without the meeting_rooms_features key counts as false through getOrDefault.
    if (!(Boolean)mLicenseManager.getLicense().getModule("ZxChat").
      getExtraFeatures().getOrDefault("meeting_rooms_features", false))
    {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "meeting_rooms_features_not_supported", "Meeting rooms features are not supported").fillRequestAnswer(request);

    }
    else if (!mVideoServerPoolService.hasInstancesConfigured())
    {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "videoserver_not_configured",
        "There are no video server instances configured").fillRequestAnswer(request);
    }
    else if (!mVideoServerPoolService.hasActiveConnection())
    {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "videoserver_unavailable", "Video server is unavailable").fillRequestAnswer(request);
    }

    final String               roomId            = mLeaveQueueDecoder.decode(request.getBody()).getRoomId();
    // Ids accepted by TeamUtils.isSingleConversationId get invalid_conversation_type before any
    // server lookup.
    final boolean              singleConversationId  = TeamUtils.isSingleConversationId(roomId);

    if (singleConversationId)
    {
      return new ForbiddenException(
        "invalid_conversation_type", "Invalid conversation type").fillRequestAnswer(request);
    }
    else
    {
      final Optional<String> server = mClusterResolver.resolveRoom(roomId);

      if (server.hasValue())
      {
        final String localServer = mProvisioning.getLocalServer().getName();

        // Only the owning server reads or changes queue rows; any other server forwards the
        // request.
        if (localServer.equals(server.get()))
        {
          final Optional<RoomType> roomType = mRoomStatements.getRoomType(roomId);
          if (roomType.hasValue())
          {

            final String requester = request.getUserId();
            // The user must currently be queued. Otherwise the answer is user_is_not_in_the_queue,
            // and nothing is removed or sent.
            if (mRoomStatements.checkRoomQueueStatus(requester, roomId).hasValue())
            {
              // The queue row is removed first, and the event is then sent to members on behalf of
              // the requester.
              mRoomStatements.removeQueuedUser(requester, roomId);
              mEventHandler.notifyMembersEvent(
                requester,
                roomId,
                roomType.get(),
                "queued_user_left",
                new QueuedUserRemovedEvent(roomId, requester).encode(),
                17,
                18);
            }
            else
            {
              return new BadRequestException("user_is_not_in_the_queue", "User "
                + requester + " is not in the queue for this room " + roomId).fillRequestAnswer(request);
            }

            // Only the successful removal path reaches this log and the empty 200 answer.
            ZELog.chat.info("User " + requester + " voluntarily left the waiting room");
            return request.answer(200, new ContainerImpl());
            }
          else
          {
            return new NotFoundException(
              "room_type_not_found", "Room type not found").fillRequestAnswer(request);
          }
        }
        else
        {
          // Forwarded as non-partial with the untouched body, so the owning server repeats the
          // version, license and video checks before acting.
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
      }
      else
      {
        // The message names the incoming request's to-server together with the room id.
        return new NotFoundException("room_not_found","Room " + roomId + " not found on " +request.getToServer())
          .fillRequestAnswer(request);
      }
    }
  }
}
