/*
 * Closes a participant's screen-share output in a meeting from API version 8 onward. It decodes
 * the request body, then runs a handler through mRequestUtils.routeMeetingRequest for the meeting
 * id. The handler uses the meeting streams handler when the video-server feature gate passes and
 * the meeting manager service otherwise; unlike the audio offer, no event is sent back to the
 * user. A TeamHttpException from routing becomes the request's answer.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingCloseScreenRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingCloseScreenRequestDecoder;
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

public class MeetingCloseScreenApi implements Api {
  private final MeetingManagerService                   mMeetingManagerService;
  private final MeetingStreamsApplicationHandler       mMeetingStreamsApplicationHandler;
  private final MeetingCloseScreenRequestDecoder        mMeetingCloseScreenRequestDecoder;
  private final RequestUtils                            mRequestUtils;
  private final VideoServerPoolService                  mVideoServerPoolService;
  private final LicenseManager                          mLicenseManager;

  @Inject
  public MeetingCloseScreenApi(
      MeetingManagerService meetingManagerService,
      MeetingStreamsApplicationHandler meetingStreamsApplicationHandler,
      MeetingCloseScreenRequestDecoder meetingCloseScreenRequestDecoder,
      RequestUtils requestUtils,
      VideoServerPoolService videoServerPoolService,
      LicenseManager licenseManager
  ) {
    this.mMeetingManagerService = meetingManagerService;
    this.mMeetingStreamsApplicationHandler = meetingStreamsApplicationHandler;
    this.mMeetingCloseScreenRequestDecoder = meetingCloseScreenRequestDecoder;
    this.mRequestUtils = requestUtils;
    this.mVideoServerPoolService = videoServerPoolService;
    this.mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {
    // Partial requests are rejected, and versions below 8 are reported as an unknown API, before
    // the body is decoded.
    if (request.isPartial()) {
      throw new UnsupportedOperationException();
    }

    if (request.getApiVersion() < 8)
      throw new UnknownApi(request.getApiName());

    MeetingCloseScreenRequest meetingCloseScreenRequest = mMeetingCloseScreenRequestDecoder.decode(request.getBody());
    // The meeting and requester session ids are read once here so the handler closure can use
    // them.
    final String meetingId = meetingCloseScreenRequest.getMeetingId();
    final String requesterSessionId = meetingCloseScreenRequest.getRequesterSessionId();
    try {
      return mRequestUtils.routeMeetingRequest(request, meetingId, () -> {

        // Same three-part gate as for audio offers: API version 17 or later, configured video
        // server instances, and a licensed "meeting_rooms_features" extra feature, which counts as
        // false when absent.
        if (request.getApiVersion() >= 17 &&
                mVideoServerPoolService.hasInstancesConfigured() &&
                (boolean)mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false)) {

          // An unreachable video server aborts the request with a service-unavailable error, with
          // no fallback to the manager service.
          if (!mVideoServerPoolService.hasActiveConnection()) {
            throw new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
                    "videoserver_unavailable",
                    "Video server is unavailable"
            );
          }

          try {
            // closeScreen runs synchronously; meeting or client lookup failures are logged and
            // swallowed, so the request still completes.
            mMeetingStreamsApplicationHandler.closeScreen(meetingId, request.getUserId(), requesterSessionId);
          } catch (MeetingNotFoundException | MeetingClientNotFoundException | MeetingClientException exception) {
            ZELog.chat.err("Could not close screen stream for " + meetingId);
            ZELog.chat.debug(ZEUtils.exceptionToString(exception));
          }
        } else {

          // The manager service's future is not awaited: the handler returns immediately, and any
          // later failure is only logged, with the message at warn level and the stack trace at
          // debug.
          mMeetingManagerService.closeScreen(
                          meetingCloseScreenRequest.getMeetingId(),
                          meetingCloseScreenRequest.getRequesterSessionId()
                  )
                  .exceptionally(ex -> {
                    ZELog.chat.warn("Cannot close screen output: " + ex.getMessage());
                    ZELog.chat.debug(Utils.exceptionToString(ex));
                    return null;
                  });
        }
      });
    } catch (TeamHttpException e) {
      return e.fillRequestAnswer(request);
    }

  }
}
