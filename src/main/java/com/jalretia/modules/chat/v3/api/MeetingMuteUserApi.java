/*
 * Mutes a meeting participant and, on the stream path, can also unmute one. execute rejects
 * versions below 8 and then picks one of two paths, each running its work inside
 * RequestUtils.routeMeetingRequest with the meeting id. With version 17 or later, configured video
 * server instances and the meeting-room license flag, the body is decoded with the v17 decoder and
 * MeetingStreamsApplicationHandler mutes or unmutes the target. Otherwise the v8 decoder is used,
 * and after a membership check on the room, MeetingManagerService mutes the target session. The
 * branch therefore decides which request shape the body is parsed as.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v17.MeetingMuteUserRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingMuteUserRequestDecoder;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.TeamHttpException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingStreamsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.CannotUnmuteAnotherUser;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotModeratorException;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;

import java.sql.SQLException;

public class MeetingMuteUserApi implements Api
{
  private final MeetingManagerService mMeetingManagerService;
  private final MeetingMuteUserRequestDecoder mMeetingMuteUserRequestDecoder;
  private final com.jalretia.modules.chat.v3.api.dto.v17.MeetingMuteUserRequestDecoder mMeetingMuteUserRequestDecoderV17;
  private final RequestUtils mRequestUtils;
  private final RoomStatements mRoomStatements;
  private final MeetingStreamsApplicationHandler mMeetingStreamsApplicationHandler;
  private final VideoServerPoolService mVideoServerPoolService;
  private final LicenseManager mLicenseManager;

  @Inject
  public MeetingMuteUserApi(MeetingManagerService meetingManagerService,
    MeetingMuteUserRequestDecoder meetingMuteUserRequestDecoder,
    com.jalretia.modules.chat.v3.api.dto.v17.MeetingMuteUserRequestDecoder meetingMuteUserRequestDecoderV17,
    RequestUtils requestUtils,
    RoomStatements roomStatements,
    MeetingStreamsApplicationHandler meetingsApplicationHandler, VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mMeetingManagerService = meetingManagerService;
    mMeetingMuteUserRequestDecoder = meetingMuteUserRequestDecoder;
    mMeetingMuteUserRequestDecoderV17 = meetingMuteUserRequestDecoderV17;
    mRequestUtils = requestUtils;
    mRoomStatements = roomStatements;
    mMeetingStreamsApplicationHandler = meetingsApplicationHandler;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    if (request.getApiVersion() < 8)
    {
      throw new UnknownApi(request.getApiName());
    }

    // A version 16 request still takes the older path below, even when the server has the feature
    // and its instances.
    if (request.getApiVersion() >= 17
      && mVideoServerPoolService.hasInstancesConfigured()
      && (boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false))
    {
      // Decoding is outside the try, so a malformed body raises ContainerDecoderException from
      // execute.
      final MeetingMuteUserRequest meetingMuteRequest = mMeetingMuteUserRequestDecoderV17.decode(request.getBody());
      try
      {
        return mRequestUtils.routeMeetingRequest(request, meetingMuteRequest.getMeetingId(), () ->
        {
          // The connection is checked when the callback runs, and a missing one is reported as a
          // service-unavailable error.
          if(!mVideoServerPoolService.hasActiveConnection())
          {
            throw new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
              "videoserver_unavailable",
              "Video server is unavailable"
            );
          }
          try {
            // isMuted picks the direction. Both calls take the acting user id from the
            // authenticated request rather than the body, together with the requester and target
            // ids.
            if(meetingMuteRequest.isMuted())
            {
              mMeetingStreamsApplicationHandler.mute(meetingMuteRequest.getMeetingId(), request.getUserId(),
                meetingMuteRequest.getRequesterSessionId(), meetingMuteRequest.getTargetUserId(), meetingMuteRequest.getTargetSessionId());
            }
            else
            {
              mMeetingStreamsApplicationHandler.unmute(meetingMuteRequest.getMeetingId(), request.getUserId(),
                meetingMuteRequest.getRequesterSessionId(), meetingMuteRequest.getTargetUserId(), meetingMuteRequest.getTargetSessionId());
            }
          } catch (SQLException |
            MeetingNotFoundException |
            MeetingClientNotFoundException |
            UserIsNotModeratorException |
            CannotUnmuteAnotherUser |
            MeetingClientException exception) {
            // Moderator, unmute-permission, lookup and SQL failures are only logged, so the caller
            // gets the routed answer as if the call had worked.
            ZELog.chat.err("Could not mute/unmute user for " + meetingMuteRequest.getMeetingId());
            ZELog.chat.debug(ZEUtils.exceptionToString(exception));
          }
        });
      }
      catch (TeamHttpException e)
      {
        // Only this branch catches TeamHttpException; on the older path below, such an exception
        // propagates out of execute.
        return e.fillRequestAnswer(request);
      }
    }

    // This point is reached only when the condition above fails, because that branch always
    // returns from its try or its catch.
    final com.jalretia.modules.chat.v3.api.dto.v8.MeetingMuteUserRequest meetingMuteRequest = mMeetingMuteUserRequestDecoder.decode(request.getBody());

    return mRequestUtils.routeMeetingRequest(request, meetingMuteRequest.getMeetingId(), ()->
    {
      final String requestUserId = request.getUserId();
      final String meetingId = meetingMuteRequest.getMeetingId();
      boolean isValid = true;
      // Permission checks apply only from version 14. For versions 8 to 13, isValid stays true and
      // the mute always proceeds.
      if ( request.getApiVersion() >= 14 )
      {
        // For a one-to-one conversation id, the request is valid only when the check returns an
        // empty Optional.
        if ( TeamUtils.isSingleConversationId(meetingId) )
        {
          isValid = TeamUtils.checkUserInSingleConversation(meetingId, request)
                              .equals(Optional.empty());
        }
        else
        {
          try
          {
            Optional<RoomType> roomType = mRoomStatements.getRoomType(meetingId);
            // If the room type is not found, isValid stays true and the mute is allowed.
            if ( roomType.hasValue() )
            {
              // For a channel, rights come from its parent space, and the requester must be both a
              // member and an owner of it. If there is no room info or space id, isValid stays
              // true.
              if ( roomType.get().equals(RoomType.Channel) )
              {
                Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo(meetingId, RoomType.Channel);
                if ( roomInfo.hasValue() )
                {
                  Optional<String> spaceId = roomInfo.get().getSpaceId();
                  if ( spaceId.hasValue() )
                  {
                    isValid = mRoomStatements.getMembers(spaceId.get()).contains(requestUserId)
                    && mRoomStatements.getOwners(spaceId.get()).contains(requestUserId);
                  }
                }
              }
              else if ( roomType.get().equals( RoomType.InstantMeeting ) )
              {
                // In an instant meeting, being a member is enough; ownership is not required.
                isValid = mRoomStatements.getMembers(meetingId).contains(requestUserId);
              }
              else
              {
                // Any other room type requires the requester to be both a member and an owner of
                // the room itself.
                isValid = mRoomStatements.getMembers(meetingId).contains(requestUserId)
                            && mRoomStatements.getOwners(meetingId).contains(requestUserId);
              }
            }
          }
          catch (SQLException sqle)
          {
            // A database failure denies the request instead of allowing it.
            isValid = false;
            ZELog.chat.err("Could not retrieve room info for " + meetingId);
            ZELog.chat.debug(ZEUtils.exceptionToString(sqle));
          }
        }
      }
      // A denied request is dropped silently, and the callback ends without muting or reporting an
      // error.
      if ( isValid )
      {
        // The flag is fixed to true, so this path can only mute. It targets the body's session id,
        // and the future is not awaited, so failures only reach the log.
        mMeetingManagerService
            .mute(meetingMuteRequest.getMeetingId(),
                meetingMuteRequest.getRequesterSessionId(),
                meetingMuteRequest.getSessionId(),
                true)
            .exceptionally(error ->
            {
              ZELog.chat.err("Failed to mute session " + meetingMuteRequest.getSessionId() + " " + ZEUtils.exceptionToString(error));
              return null;
            });
      }
    });
  }
}
