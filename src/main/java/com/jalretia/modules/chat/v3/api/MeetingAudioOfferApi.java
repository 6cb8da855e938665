/*
 * Handles a meeting audio offer from API version 8 onward. It decodes the request body, then,
 * inside mRequestUtils.routeMeetingRequest for the meeting id, forwards the offered RTC session
 * description either to the meeting streams handler or to the meeting manager service. On success
 * both paths send the caller a MeetingAudioAnswerEvent wrapped in a ChatEvent through
 * mEventRouter. The streams path runs synchronously and is chosen only when the feature gate
 * passes; the manager path completes asynchronously. A TeamHttpException raised while routing
 * becomes the request's answer instead of propagating.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingAudioOfferRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingAudioOfferRequestDecoder;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.exceptions.TeamHttpException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingStreamsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;

import java.sql.SQLException;

import javax.inject.Inject;

import org.openzal.zal.Utils;

public class MeetingAudioOfferApi implements Api
{
  private final MeetingManagerService              mMeetingManagerService;
  private final MeetingAudioOfferRequestDecoder    mMeetingAudioOfferRequestDecoder;
  private final EventRouter                        mEventRouter;
  private final RequestUtils                       mRequestUtils;
  private final MeetingStreamsApplicationHandler   mMeetingStreamsApplicationHandler;
  private final VideoServerPoolService             mVideoServerPoolService;
  private final LicenseManager                     mLicenseManager;

  @Inject
  public MeetingAudioOfferApi(
      MeetingManagerService     meetingManagerService,
      MeetingAudioOfferRequestDecoder meetingAudioOfferRequestDecoder,
      EventRouter eventRouter,
      RequestUtils requestUtils,
      MeetingStreamsApplicationHandler meetingStreamsApplicationHandler,
      VideoServerPoolService videoServerPoolService,
      LicenseManager licenseManager

  ) {
    mMeetingManagerService = meetingManagerService;
    mMeetingAudioOfferRequestDecoder = meetingAudioOfferRequestDecoder;
    mEventRouter = eventRouter;
    mRequestUtils = requestUtils;
    mMeetingStreamsApplicationHandler = meetingStreamsApplicationHandler;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {
    // Partial requests are not supported and fail before any decoding.
    if (request.isPartial()) {
      throw new UnsupportedOperationException();
    }

    // Versions below 8 are reported as an unknown API, so for those clients this API name is
    // treated as absent.
    if (request.getApiVersion() < 8)
      throw new UnknownApi(request.getApiName());

    // The decoded request supplies the meeting id for routing and, inside the handler, the
    // requester session id and the offered description.
    MeetingAudioOfferRequest meetingAudioOfferRequest = mMeetingAudioOfferRequestDecoder.decode(request.getBody());
    try {
      return mRequestUtils.routeMeetingRequest(request, meetingAudioOfferRequest.getMeetingId(), () -> {
        // The streams handler is used only when all three conditions hold: the client speaks API
        // version 17 or later, the video server pool has instances configured, and the license's
        // extra features set "meeting_rooms_features" to true (false when the key is absent).
        // Otherwise the meeting manager service handles the offer.
        if (request.getApiVersion() >= 17 &&
                mVideoServerPoolService.hasInstancesConfigured() &&
                (boolean)mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false)) {

          // When the streams path is selected but no video server connection is active, the
          // request fails with a service-unavailable error instead of falling back to the manager
          // service.
          if (!mVideoServerPoolService.hasActiveConnection()) {
            throw new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
                    "videoserver_unavailable",
                    "Video server is unavailable"
            );
          }

          try {
            // offerAudio returns the answer description directly, so the event below is sent only
            // after it succeeds.
            RtcSessionDescription audioSessionDescription = mMeetingStreamsApplicationHandler.offerAudio(
                    meetingAudioOfferRequest.getMeetingId(),
                    request.getUserId(),
                    meetingAudioOfferRequest.getRequesterSessionId(),
                    meetingAudioOfferRequest.getRtcSessionDescription());

            // The answer goes to the requesting user with the requester session id as target; this
            // path passes 17 where the asynchronous path passes 8.
            mEventRouter.notifyEvent(new ChatEvent(
                    Optional.empty(),
                    request.getUserId(),
                    17,
                    18,
                    false,
                    new MeetingAudioAnswerEvent(
                            meetingAudioOfferRequest.getMeetingId(),
                            audioSessionDescription,
                            request.getUserId(),
                            meetingAudioOfferRequest.getRequesterSessionId()
                    ).encode())
            );

          } catch (MeetingNotFoundException | MeetingClientNotFoundException | MeetingClientException e) {
            // Meeting or client lookup failures are only logged; no answer event is sent and the
            // handler still completes normally.
            ZELog.chat.err("Could not mute/unmute user for " + meetingAudioOfferRequest.getMeetingId());
            ZELog.chat.debug(ZEUtils.exceptionToString(e));
          }

        } else {
          // The manager service returns a future, and the handler returns at once. The answer
          // event is sent when the future completes, and any failure in the offer or the
          // notification is logged as a warning without reaching the request's answer.
          mMeetingManagerService.offerAudio(
                                  meetingAudioOfferRequest.getMeetingId(),
                                  meetingAudioOfferRequest.getRequesterSessionId(),
                                  meetingAudioOfferRequest.getRtcSessionDescription()
                          )
                          .thenAccept(sessionDescription -> mEventRouter.notifyEvent(
                                  new ChatEvent(
                                          Optional.empty(),
                                          request.getUserId(),
                                          8,
                                          18,
                                          false,
                                          new MeetingAudioAnswerEvent(
                                                  meetingAudioOfferRequest.getMeetingId(),
                                                  sessionDescription,
                                                  request.getUserId(),
                                                  meetingAudioOfferRequest.getRequesterSessionId()
                                          ).encode())
                          )).exceptionally(e -> {
                            ZELog.chat.warn("Unable to deliver audio offer: " + Utils.exceptionToString(e));
                            return null;
                          });
        }
      });
    } catch (TeamHttpException e) {
      // Routing errors carried as TeamHttpException are turned into the request's answer by the
      // exception itself.
      return e.fillRequestAnswer(request);
    }
  }
}
