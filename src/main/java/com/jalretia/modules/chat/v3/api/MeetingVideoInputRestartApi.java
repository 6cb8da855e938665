/*
 * Handles the deprecated version 8+ call that asks the meeting manager to restart a requester's
 * video input. It refuses the call whenever the videoserver meeting rooms backend would be chosen.
 * The three-part gate matches the one in the answer and offer apis, but here it runs before
 * decoding and outside the routed work. Only when the gate fails is the body decoded and
 * restartVideoInput run through routeMeetingRequest, keyed by meeting id.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingVideoInputRestartRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingVideoInputRestartRequestDecoder;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * @deprecated This api is only usable when the videoserver meeting rooms features are not in use.
 */
@Deprecated
public class MeetingVideoInputRestartApi implements Api
{
  private final MeetingManagerService                    mMeetingManagerService;
  private final MeetingVideoInputRestartRequestDecoder   mMeetingVideoInputRestartRequestDecoder;
  private final RequestUtils                             mRequestUtils;
  private final VideoServerPoolService                   mVideoServerPoolService;
  private final LicenseManager                           mLicenseManager;

  @Inject
  public MeetingVideoInputRestartApi(
    MeetingManagerService meetingManagerService,
    MeetingVideoInputRestartRequestDecoder meetingVideoInputRestartRequestDecoder,
    RequestUtils requestUtils,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mMeetingManagerService = meetingManagerService;
    mMeetingVideoInputRestartRequestDecoder = meetingVideoInputRestartRequestDecoder;
    mRequestUtils = requestUtils;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute( final Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Partial requests are refused first, so neither the version nor the gate is checked for them.
    if ( request.isPartial() )
    {
      throw new UnsupportedOperationException();
    }

    if ( request.getApiVersion() < 8 )
    {
      throw new UnknownApi( request.getApiName() );
    }

    // For example, a version 17 request on a server with configured instances and the flag set
    // gets UnknownApi, while a version 16 request on the same server goes on. No active-connection
    // check is made, because this path never contacts the videoserver.
    if (
      (
        request.getApiVersion() >= 17
      &&
        mVideoServerPoolService.hasInstancesConfigured()
      &&
        (Boolean) mLicenseManager.getLicense().getModule( "ZxChat" ).getExtraFeatures().getOrDefault( "meeting_rooms_features", false )
      )
    )
    {
      // With the videoserver backend in use this api is not available,
      // so it is reported as an unknown api.
      throw new UnknownApi( request.getApiName() );
    }

    // The body is decoded only after the gate passes. No TeamHttpException handler wraps the
    // routed call, so such an exception reaches the caller.
    final MeetingVideoInputRestartRequest meetingVideoInputRestartRequest = mMeetingVideoInputRestartRequestDecoder.decode( request.getBody() );
    return mRequestUtils.routeMeetingRequest(
      request, meetingVideoInputRestartRequest.getMeetingId(), () ->
        mMeetingManagerService.restartVideoInput(
          meetingVideoInputRestartRequest.getMeetingId(),
          meetingVideoInputRestartRequest.getRequesterSessionId()
        )
    );
  }
}
