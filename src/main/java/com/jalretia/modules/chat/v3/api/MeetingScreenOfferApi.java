/*
 * Takes a screen-share offer from a meeting participant and sends the resulting answer back to
 * that participant as an event. execute refuses partial requests and versions below 8, then
 * decodes the meeting id, requester session id and offered session description. It runs the work
 * inside RequestUtils.routeMeetingRequest. On the stream path (version 17 or later, configured
 * video server instances, license flag), MeetingStreamsApplicationHandler.offerScreen returns the
 * answer directly; otherwise MeetingManagerService.offerScreen delivers it through a future. In
 * both cases the answer is wrapped in a MeetingScreenAnswerEvent addressed to the requester's
 * session and passed to EventRouter.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingScreenOfferRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingScreenOfferRequestDecoder;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.exceptions.TeamHttpException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingStreamsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.NotAnOfferDescriptionException;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;

import java.sql.SQLException;

import javax.inject.Inject;

import org.openzal.zal.Utils;

public class MeetingScreenOfferApi implements Api
{
  private final MeetingManagerService mMeetingManagerService;
  private final MeetingStreamsApplicationHandler mMeetingStreamsApplicationHandler;
  private final EventRouter                  mEventRouter;
  private final RequestUtils                 mRequestUtils;
  private final MeetingScreenOfferRequestDecoder mMeetingScreenOfferRequestDecoder;
  private final VideoServerPoolService        mVideoServerPoolService;
  private final LicenseManager               mLicenseManager;

  @Inject
  public MeetingScreenOfferApi(
    MeetingManagerService meetingManagerService,
    MeetingStreamsApplicationHandler meetingStreamsApplicationHandler,
    MeetingScreenOfferRequestDecoder meetingScreenOfferRequestDecoder,
    RequestUtils requestUtils,
    EventRouter eventRouter,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mMeetingManagerService = meetingManagerService;
    mMeetingStreamsApplicationHandler = meetingStreamsApplicationHandler;
    mMeetingScreenOfferRequestDecoder = meetingScreenOfferRequestDecoder;
    mRequestUtils = requestUtils;
    mEventRouter = eventRouter;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // The partial check comes before the version check here, so a partial request below version 8
    // gets UnsupportedOperationException rather than UnknownApi.
    if (request.isPartial())
    {
      throw new UnsupportedOperationException();
    }
    if (request.getApiVersion() < 8)
    {
      throw new UnknownApi(request.getApiName());
    }

    MeetingScreenOfferRequest meetingScreenOffer = mMeetingScreenOfferRequestDecoder.decode(request.getBody());
    final String meetingId = meetingScreenOffer.getMeetingId();
    final String sessionId = meetingScreenOffer.getRequesterSessionId();
    // The user id comes from the authenticated request, not from the body, and it is both the
    // acting user and the event's user.
    final String userId = request.getUserId();
    final RtcSessionDescription rctSessionDescription = meetingScreenOffer.getRtcSessionDescription();

    try
    {
      return mRequestUtils.routeMeetingRequest(request, meetingId, () ->
      {
        if (request.getApiVersion() >= 17
          && mVideoServerPoolService.hasInstancesConfigured()
          && (boolean) mLicenseManager.getLicense()
                                      .getModule("ZxChat")
                                      .getExtraFeatures()
                                      .getOrDefault("meeting_rooms_features", false))
        {
          // A configured but disconnected video server makes the callback throw a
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
            // offerScreen returns the answering description synchronously, so the event is sent
            // only after the offer has been handled.
            RtcSessionDescription screenSessionDescription = mMeetingStreamsApplicationHandler.offerScreen(meetingId, userId,
              sessionId, rctSessionDescription);

            // The event carries the answer for the requester's own session id. This path passes 17
            // as the third ChatEvent argument, where the manager path passes 8.
            mEventRouter.notifyEvent(
              new ChatEvent(
                Optional.empty(),
                userId,
                17,
                18,
                false,
                new MeetingScreenAnswerEvent(meetingId, userId, screenSessionDescription,  sessionId).encode()
              )
            );
          }
          catch (MeetingNotFoundException | MeetingClientNotFoundException | MeetingClientException |
            NotAnOfferDescriptionException exception)
          {
            // When offerScreen throws, notifyEvent is skipped, so no answer event is sent and the
            // failure is only logged.
            ZELog.chat.err("Could not deliver screen video offer for " + meetingId);
            ZELog.chat.debug(ZEUtils.exceptionToString(exception));
          }

        }
        else
        {
          // thenAccept runs only when the future completes normally, using its value as the
          // answer. exceptionally then catches a failure of either offerScreen or notifyEvent.
          mMeetingManagerService
            .offerScreen(meetingId, sessionId, rctSessionDescription)
            .thenAccept(future -> mEventRouter.notifyEvent(
              new ChatEvent(
                Optional.empty(),
                userId,
                8,
                18,
                false,
                new MeetingScreenAnswerEvent(meetingId, userId, future, sessionId)
                  .encode()
              )
            ))
            .exceptionally((throwable) ->
            {
              ZELog.chat.warn("Unable to deliver screen offer: " + Utils.exceptionToString(throwable));
              // Returning null ends the chain normally. The callback does not wait for it, so the
              // routed answer does not reflect this outcome.
              return null;
            });
        }
      });
    }
    catch (TeamHttpException e)
    {
      // A TeamHttpException from routing or from the callback is turned into an error answer for
      // this request.
      return e.fillRequestAnswer(request);
    }
  }
}
