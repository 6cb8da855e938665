/*
 * Handles the version 8+ call in which a client offers its webcam SDP description for a meeting
 * and gets the answer back as a chat event rather than in the reply. After decoding, the work runs
 * inside routeMeetingRequest, keyed by meeting id, and the same three-part gate as the answer api
 * picks the backend. The videoserver branch gets the answer at once from
 * MeetingStreamsApplicationHandler. The fallback gets a future from MeetingManagerService and
 * sends the event when that future completes. Both branches wrap the answer in a
 * MeetingWebcamAnswerEvent for the requesting user and session and pass it to EventRouter.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingWebcamOfferRequest;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingWebcamOfferRequestDecoder;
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

public class MeetingWebcamOfferApi implements Api
{
  private final MeetingManagerService                    mMeetingManagerService;
  private final MeetingStreamsApplicationHandler         mMeetingStreamsApplicationHandler;
  private final EventRouter                              mEventRouter;
  private final MeetingWebcamOfferRequestDecoder         mMeetingWebcamOfferRequestDecoder;
  private final RequestUtils                             mRequestUtils;
  private final VideoServerPoolService                   mVideoServerPoolService;
  private final LicenseManager                           mLicenseManager;

  @Inject
  public MeetingWebcamOfferApi(
    MeetingManagerService meetingManagerService,
    MeetingStreamsApplicationHandler meetingStreamsApplicationHandler,
    MeetingWebcamOfferRequestDecoder meetingWebcamOfferRequestDecoder,
    RequestUtils requestUtils,
    EventRouter eventRouter,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mMeetingManagerService = meetingManagerService;
    mMeetingStreamsApplicationHandler = meetingStreamsApplicationHandler;
    mMeetingWebcamOfferRequestDecoder = meetingWebcamOfferRequestDecoder;
    mRequestUtils = requestUtils;
    mEventRouter = eventRouter;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute( final Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    if ( request.isPartial() )
    {
      throw new UnsupportedOperationException();
    }

    if ( request.getApiVersion() < 8 )
    {
      throw new UnknownApi( request.getApiName() );
    }

    // Decoding sits outside the try, so decode failures go to the caller and are not turned into
    // an answer.
    final MeetingWebcamOfferRequest meetingWebcamOfferRequest = mMeetingWebcamOfferRequestDecoder.decode( request.getBody() );

    final String meetingId = meetingWebcamOfferRequest.getMeetingId();
    // The user id comes from the request itself, not from the decoded body. It is used both for
    // the videoserver offer and for the event's recipient.
    final String userId = request.getUserId();
    final String requesterSessionId = meetingWebcamOfferRequest.getRequesterSessionId();
    final RtcSessionDescription rtcSessionDescription = meetingWebcamOfferRequest.getRtcSessionDescription();

    try
    {
      return mRequestUtils.routeMeetingRequest(
        request, meetingId, () -> {
          // The gate needs api version 17 or higher, configured videoserver instances and the
          // meeting_rooms_features license flag, which defaults to false when absent.
          if (
            request.getApiVersion() >= 17
            && mVideoServerPoolService.hasInstancesConfigured()
            && (Boolean) mLicenseManager.getLicense().getModule( "ZxChat" ).getExtraFeatures().getOrDefault( "meeting_rooms_features", false )
          )
          {
            // Without an active connection the call fails with videoserver_unavailable; it does
            // not fall back to the meeting manager.
            if ( !mVideoServerPoolService.hasActiveConnection() )
            {
              throw new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException( "videoserver_unavailable", "Video server is unavailable" );
            }

            // The webcam offer is forwarded to the videoserver, which answers it.
            try
            {
              // The description returned here is the answer that is sent back to the client in the
              // event below.
              final RtcSessionDescription webcamSessionDescription = mMeetingStreamsApplicationHandler.offerWebcam(
                meetingId, userId, requesterSessionId, rtcSessionDescription
              );

              // The event is sent only after offerWebcam returns; if it throws, no event is sent.
              mEventRouter.notifyEvent(
                new ChatEvent(
                  Optional.empty(), userId, 17, 18, false,
                  new MeetingWebcamAnswerEvent(
                    meetingId, userId, requesterSessionId, webcamSessionDescription
                  ).encode()
                )
              );
            }
            catch ( MeetingNotFoundException | MeetingClientNotFoundException | MeetingClientException | NotAnOfferDescriptionException exception )
            {
              ZELog.chat.err( "Could not deliver webcam video offer for " + meetingId );
              ZELog.chat.debug( ZEUtils.exceptionToString( exception ) );
            }
          }
          else
          {
            // The lambda returns before the future completes. The answer event is sent later from
            // thenAccept, with the completed description as its payload.
            mMeetingManagerService.offerWebcam(
              meetingId, requesterSessionId, rtcSessionDescription ).thenAccept(
              future -> mEventRouter.notifyEvent(
                new ChatEvent(
                  Optional.empty(), userId, 8, 18, false,
                  new MeetingWebcamAnswerEvent( meetingId, userId, requesterSessionId, future ).encode() )
              )
            ).exceptionally( throwable -> {
              // Returning null ends the chain without rethrowing, so a failed offer only leaves a
              // warning and no answer event.
              ZELog.chat.warn( "Unable to deliver video offer: " + Utils.exceptionToString( throwable ) );
              return null;
            } );
          }
        }
      );
    }
    catch ( TeamHttpException e )
    {
      // A TeamHttpException thrown while routing or inside the lambda becomes an error answer for
      // this request.
      return e.fillRequestAnswer( request );
    }
  }
}
