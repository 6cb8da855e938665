/*
 * Handles the version 8+ call in which a client sends its SDP answer for a meeting's video inputs.
 * The request body is decoded, and the work then runs inside RequestUtils.routeMeetingRequest,
 * keyed by meeting id. Inside that work one of two backends is picked. When the api version,
 * configured videoserver instances and the license feature flag all allow it,
 * MeetingStreamsApplicationHandler subscribes the requester to the stream; otherwise
 * MeetingManagerService takes the answer.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingVideoInputAnswerRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingVideoInputAnswerRequestDecoder;
import com.jalretia.modules.chat.v3.server.exceptions.TeamHttpException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingStreamsApplicationHandler;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;

import java.sql.SQLException;

import javax.inject.Inject;

public class MeetingVideoInputAnswerApi implements Api
{
  private final MeetingManagerService                    mMeetingManagerService;
  private final MeetingVideoInputAnswerRequestDecoder    mMeetingVideoInputAnswerRequestDecoder;
  private final MeetingStreamsApplicationHandler         mMeetingStreamsApplicationHandler;
  private final RequestUtils                             mRequestUtils;
  private final VideoServerPoolService                   mVideoServerPoolService;
  private final LicenseManager                           mLicenseManager;

  @Inject
  public MeetingVideoInputAnswerApi(
    MeetingManagerService meetingManagerService,
    MeetingVideoInputAnswerRequestDecoder meetingVideoInputAnswerRequestDecoder,
    MeetingStreamsApplicationHandler meetingStreamsApplicationHandler,
    RequestUtils requestUtils,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mMeetingManagerService = meetingManagerService;
    mMeetingVideoInputAnswerRequestDecoder = meetingVideoInputAnswerRequestDecoder;
    mMeetingStreamsApplicationHandler = meetingStreamsApplicationHandler;
    mRequestUtils = requestUtils;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager= licenseManager;
  }

  @Override
  public Answer execute( final Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Partial requests are refused before any version check or decoding.
    if ( request.isPartial() )
    {
      throw new UnsupportedOperationException();
    }

    // Versions below 8 are reported as an unknown api, so a version 7 request never has its body
    // decoded.
    if ( request.getApiVersion() < 8 )
    {
      throw new UnknownApi( request.getApiName() );
    }

    // Decoding happens outside the try block, so a ContainerDecoderException reaches the caller
    // instead of becoming an answer.
    final MeetingVideoInputAnswerRequest meetingVideoInputAnswerRequestDecoder = mMeetingVideoInputAnswerRequestDecoder.decode( request.getBody() );

    try
    {
      return mRequestUtils.routeMeetingRequest(
        request, meetingVideoInputAnswerRequestDecoder.getMeetingId(), () -> {
          // All three conditions must hold: api version 17 or higher, at least one videoserver
          // instance configured, and the license module's meeting_rooms_features extra flag, which
          // counts as false when absent. For example, a version 16 client on a videoserver-enabled
          // server still takes the meeting manager branch.
          if (
            request.getApiVersion() >= 17
            && mVideoServerPoolService.hasInstancesConfigured()
            && (Boolean) mLicenseManager.getLicense().getModule( "ZxChat" ).getExtraFeatures().getOrDefault( "meeting_rooms_features", false )
          )
          {
            // Configured instances are not enough; with no active connection the call fails with
            // videoserver_unavailable rather than falling back to the meeting manager.
            if ( !mVideoServerPoolService.hasActiveConnection() )
            {
              throw new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException( "videoserver_unavailable", "Video server is unavailable" );
            }

            // We just tell the videoserver to subscribe to the video stream and forward the sdp-answer.
            mMeetingStreamsApplicationHandler.subscribeToVideoStream(
              meetingVideoInputAnswerRequestDecoder.getMeetingId(),
              meetingVideoInputAnswerRequestDecoder.getRequesterSessionId(),
              meetingVideoInputAnswerRequestDecoder.getRtcSessionDescription()
            );
          }
          else
          {
            // Without the videoserver the meeting manager handles the answer.
            mMeetingManagerService.answerVideoInputs(
              meetingVideoInputAnswerRequestDecoder.getMeetingId(),
              meetingVideoInputAnswerRequestDecoder.getRequesterSessionId(),
              meetingVideoInputAnswerRequestDecoder.getRtcSessionDescription()
            );
          }
        }
      );
    }
    catch ( TeamHttpException e )
    {
      // A TeamHttpException thrown while routing or inside the lambda is turned into an error
      // answer for this same request, instead of being thrown on.
      return e.fillRequestAnswer( request );
    }
  }
}
