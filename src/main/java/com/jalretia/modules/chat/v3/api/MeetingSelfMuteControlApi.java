/*
 * Lets a participant mute or unmute their own audio through MeetingManagerService. Requests that
 * would take the stream path (version 17 or later, configured video server instances, license
 * flag) are refused with UnknownApi. Otherwise the request is parsed and
 * MeetingManagerService.mute runs inside RequestUtils.routeMeetingRequest with the meeting id.
 * Unlike the older mute-user path, the muted flag comes from the request, so this can also unmute.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingSelfMuteControlRequest;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;

import java.sql.SQLException;

@Deprecated
public class MeetingSelfMuteControlApi implements Api
{
  private final MeetingManagerService mMeetingManagerService;
  private final RequestUtils mRequestUtils;
  private final VideoServerPoolService mVideoServerPoolService;
  private final LicenseManager mLicenseManager;

  @Inject
  public MeetingSelfMuteControlApi(MeetingManagerService meetingManagerService,
    RequestUtils requestUtils,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mMeetingManagerService = meetingManagerService;
    mRequestUtils = requestUtils;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // There is no lower version bound here, so any request below 17, or any request on a server
    // without instances or the flag, is served.
    if(request.getApiVersion()>=17
      && mVideoServerPoolService.hasInstancesConfigured()
      && (boolean)mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false))
    {
      // From version 17, with a configured video server, self muting goes through the mute user api
      throw new UnknownApi(request.getApiName());
    }

    // The request object is built directly from the Request rather than through an injected
    // decoder, so any parsing error comes from its constructor.
    MeetingSelfMuteControlRequest meetingSelfMuteControlRequest = new MeetingSelfMuteControlRequest(request);

    return mRequestUtils.routeMeetingRequest(request, meetingSelfMuteControlRequest.getMeetingId(), ()->{
      // The requester's session is passed as both requester and target, so a caller can only
      // change their own session. isMuted sets the direction, and the future is not awaited.
      mMeetingManagerService
          .mute(meetingSelfMuteControlRequest.getMeetingId(),
              meetingSelfMuteControlRequest.getRequesterSessionId(),
              meetingSelfMuteControlRequest.getRequesterSessionId(),
              meetingSelfMuteControlRequest.isMuted())
          .exceptionally(error -> {
            ZELog.chat.err("Error while muting/un-muting audio for session " + meetingSelfMuteControlRequest.getRequesterSessionId()
              + " " + ZEUtils.exceptionToString(error));
            // Returning null ends the future chain normally after logging, so the caller still
            // gets the routed answer.
            return null;
          });
    });
  }
}
