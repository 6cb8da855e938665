/*
 * Handles a request to close a webcam stream in a meeting. execute rejects versions below 8 and
 * partial requests, then decodes the body into a meeting id and a requester session id. The work
 * runs in a callback passed to RequestUtils.routeMeetingRequest with the meeting id.
 * MeetingStreamsApplicationHandler handles it when the request is version 17 or later, video
 * server instances are configured and the license's meeting-room feature flag is set; otherwise
 * MeetingManagerService handles it. Failures from either back end are only logged, and a
 * TeamHttpException that leaves the routing call becomes an error answer.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingCloseWebcamRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingCloseWebcamRequestDecoder;
import com.jalretia.modules.chat.v3.server.exceptions.TeamHttpException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingStreamsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;

import java.sql.SQLException;

import javax.inject.Inject;

import org.openzal.zal.Utils;

public class MeetingCloseWebcamApi implements Api
{
  private final MeetingManagerService                mMeetingManagerService;
  private final MeetingStreamsApplicationHandler       mMeetingStreamsApplicationHandler;
  private final MeetingCloseWebcamRequestDecoder mMeetingCloseWebcamRequestDecoder;
  private final RequestUtils                     mRequestUtils;
  private final VideoServerPoolService            mVideoServerPoolService;
  private final LicenseManager                   mLicenseManager;

  @Inject
  public MeetingCloseWebcamApi(
    MeetingManagerService meetingManagerService,
    MeetingStreamsApplicationHandler meetingStreamsApplicationHandler,
    MeetingCloseWebcamRequestDecoder meetingCloseWebcamRequestDecoder,
    RequestUtils requestUtils,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mMeetingManagerService = meetingManagerService;
    mMeetingStreamsApplicationHandler = meetingStreamsApplicationHandler;
    mMeetingCloseWebcamRequestDecoder = meetingCloseWebcamRequestDecoder;
    mRequestUtils = requestUtils;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Versions below 8 are reported as an unknown api, so older clients see no such endpoint.
    if (request.getApiVersion() < 8)
    {
      throw new UnknownApi(request.getApiName());
    }

    // A partial request is refused with an UnsupportedOperationException, which is not caught here
    // and leaves execute.
    if (request.isPartial())
    {
      throw new UnsupportedOperationException();
    }


    // Decoding happens outside the try, so a malformed body raises ContainerDecoderException to
    // the caller instead of becoming an error answer.
    MeetingCloseWebcamRequest meetingCloseWebcamRequest = mMeetingCloseWebcamRequestDecoder.decode(request.getBody());

    final String meetingId = meetingCloseWebcamRequest.getMeetingId();
    final String requesterSessionId = meetingCloseWebcamRequest.getRequesterSessionId();
    try
    {
      // The callback returns nothing; the Answer comes from routeMeetingRequest, which is given
      // the meeting id so it can route by meeting.
      return mRequestUtils.routeMeetingRequest(request, meetingId, () ->
      {
        // All three conditions must hold for the stream-handler path. For example, a version 16
        // request on a licensed server with instances configured still takes the manager path.
        // getOrDefault yields false when the flag is absent, so an unlicensed server also falls
        // back.
        if (request.getApiVersion() >= 17
            && mVideoServerPoolService.hasInstancesConfigured()
            && (boolean) mLicenseManager.getLicense()
                                        .getModule("ZxChat")
                                        .getExtraFeatures()
                                        .getOrDefault("meeting_rooms_features", false))
        {
          // If instances are configured but none is connected, the callback throws a
          // service-unavailable error instead of falling back to the manager path.
          if (!mVideoServerPoolService.hasActiveConnection())
          {
            throw new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
              "videoserver_unavailable",
              "Video server is unavailable"
            );
          }
          try
          {
            mMeetingStreamsApplicationHandler.closeWebcam(meetingId, request.getUserId(), requesterSessionId);
          }
          catch (MeetingNotFoundException | MeetingClientNotFoundException | MeetingClientException exception)
          {
            // Lookup and client errors are logged and swallowed, so the routed request completes
            // as if the close had succeeded.
            ZELog.chat.err("Could not close webcam stream for " + meetingId);
            ZELog.chat.debug(ZEUtils.exceptionToString(exception));
          }
        }
        else
        {
          // The returned future is not awaited, so the callback finishes at once and a later
          // failure shows up only in the warning log.
          mMeetingManagerService
            .closeWebcam(meetingId, requesterSessionId)
            .exceptionally((ex) ->
            {
              ZELog.chat.warn("Cannot close webcam stream: " + ex.getMessage());
              ZELog.chat.debug(Utils.exceptionToString(ex));
              // Returning null completes the exceptionally stage normally, so the error goes no
              // further than the log.
              return null;
            });
        }
      });
    }
    catch (TeamHttpException e)
    {
      // The exception fills the answer for this same request instead of propagating out of
      // execute.
      return e.fillRequestAnswer(request);
    }
  }
}
