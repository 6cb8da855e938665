/*
 * Removes a requester's session from a meeting, either locally or by forwarding to the server that
 * hosts the meeting. The meeting-rooms flow applies when the API version is 17 or later, video
 * server instances are configured and the ZxChat license enables meeting_rooms_features. That flow
 * needs an active video server connection, decodes a typed request and leaves through the meetings
 * application handler. Otherwise the body is read directly and the session is removed through the
 * meeting manager. Only non-partial calls are handled.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Containers;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v8.LeaveMeetingRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.LeaveMeetingRequestDecoder;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotAMeetingMemberException;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;

public class LeaveMeetingApi implements Api
{

  private final MeetingManagerService       mMeetingManagerService;
  private final MeetingsApplicationHandler  mMeetingsApplicationHandler;
  private final RequestRouter               mRequestRouter;
  private final Provisioning                mProvisioning;
  private final ClusterResolver             mClusterResolver;
  private final LeaveMeetingRequestDecoder  mLeaveMeetingRequestDecoder;
  private final VideoServerPoolService      mVideoServerPoolService;
  private final LicenseManager              mLicenseManager;

  @Inject
  public LeaveMeetingApi(
    MeetingManagerService meetingManagerService,
    RequestRouter requestRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    MeetingsApplicationHandler meetingsApplicationHandler,
    LeaveMeetingRequestDecoder leaveMeetingRequestDecoder, VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mMeetingManagerService = meetingManagerService;
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mLeaveMeetingRequestDecoder = leaveMeetingRequestDecoder;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(
    Request request
  )
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException
  {
    // Partial calls are refused outright; remote servers are reached below with non-partial
    // requests instead.
    if (request.isPartial())
    {
      throw new UnsupportedOperationException();
    }

    String meetingId;
    final String sessionId;
    // getOrDefault yields false when the license lacks the feature key, so a missing entry selects
    // the legacy path. The cast assumes the stored value is a Boolean.
    if (request.getApiVersion() >= 17 &&
        mVideoServerPoolService.hasInstancesConfigured() &&
        (Boolean)mLicenseManager.getLicense().getModule("ZxChat").
          getExtraFeatures().getOrDefault("meeting_rooms_features", false))
    {
      // This is checked before decoding, so an unreachable video server answers
      // videoserver_unavailable even for a malformed body.
      if (!mVideoServerPoolService.hasActiveConnection())
      {
        return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
          "videoserver_unavailable", "Video server is unavailable")
          .fillRequestAnswer(request);
      }

      final LeaveMeetingRequest leaveMeetingRequest = mLeaveMeetingRequestDecoder.decode(request.getBody());

      meetingId = leaveMeetingRequest.getMeetingId();
      sessionId = leaveMeetingRequest.getRequesterSessionId();
    }
    else
    {
      // Legacy bodies must carry requester_session_id. meeting_id is optional and falls back to
      // conversation_id, so a body with only conversation_id c1 leaves meeting c1.
      sessionId = request.getBody().getString("requester_session_id");

      meetingId = request.getBody().optString("meeting_id", null);
      if (meetingId == null)
      {
        meetingId = request.getBody().getString("conversation_id");
      }
    }

    // When no server is resolved, the answer is videoserver_not_found rather than a meeting error.
    final Optional<String> server = mClusterResolver.resolveMeeting(meetingId);

    if (server.hasValue())
    {
      if (server.getValue().equals(mProvisioning.getLocalServer().getName()))
      {
        // The same three conditions are evaluated again here to choose the local leave mechanism.
        if (request.getApiVersion() >= 17 &&
            mVideoServerPoolService.hasInstancesConfigured() &&
            (Boolean)mLicenseManager.getLicense().getModule("ZxChat").
              getExtraFeatures().getOrDefault("meeting_rooms_features", false))
        {
          try
          {
            mMeetingsApplicationHandler.leaveMeeting(meetingId, request.getUserId(), sessionId);
          }
          catch (MeetingNotFoundException e)
          {
            ZELog.chat.warn(e.getMessage());
            ZELog.chat.debug(ZEUtils.exceptionToString(e));
            return new NotFoundException("meeting_not_found", e.getMessage()).fillRequestAnswer(request);
          }
          catch (MeetingClientNotFoundException e)
          {
            ZELog.chat.warn(e.getMessage());
            ZELog.chat.debug(ZEUtils.exceptionToString(e));
            return new NotFoundException("meeting_client_not_found", e.getMessage()).fillRequestAnswer(request);
          }
          catch (UserIsNotAMeetingMemberException e)
          {
            ZELog.chat.warn(e.getMessage());
            ZELog.chat.debug(ZEUtils.exceptionToString(e));
            return new ForbiddenException("user_is_not_a_member", e.getMessage()).fillRequestAnswer(request);
          }
        }
        else
        {
          mMeetingManagerService.removeSession(meetingId, request.getUserId(), sessionId);
        }
      }
      else
      {
        // The forwarded copy keeps the original body and is non-partial, so the remote server runs
        // this method again and resolves the meeting as local.
        return mRequestRouter.processRequest(new Request(
          server.get(),
          mProvisioning.getLocalServer().getName(),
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
      return new NotFoundException("videoserver_not_found", "Video server destination not found")
        .fillRequestAnswer(request);
    }

    // Reached only after a successful local leave; the answer body is empty.
    return request.answer(200, Containers.emptyContainer());
  }
}
