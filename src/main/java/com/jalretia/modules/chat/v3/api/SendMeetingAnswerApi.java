/*
 * Handles a user's answer to a meeting call and picks one of two paths by API version and
 * deployment. From v17, when video servers are configured and the license enables
 * meeting_rooms_features, the typed request is routed to the server resolved for the meeting. On
 * that server only a dismissal is accepted, and it is applied through MeetingsApplicationHandler.
 * Otherwise the older path reads fields from the raw body and emits a "meeting_answered" ChatEvent
 * through EventRouter. Partial requests only emit the event, while full requests first validate
 * the answer and store it through MeetingManagerService.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Containers;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v17.SendMeetingAnswerRequest;
import com.jalretia.modules.chat.v3.api.dto.v17.SendMeetingAnswerRequestDecoder;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingSession;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;

public class SendMeetingAnswerApi implements Api
{
  private final EventRouter mEventRouter;
  private final MeetingManagerService mMeetingManagerService;
  private final VideoServerPoolService mVideoServerPoolService;
  private final ClusterResolver mClusterResolver;
  private final Provisioning mProvisioning;
  private final RequestRouter mRequestRouter;
  private final MeetingsApplicationHandler mMeetingsApplicationHandler;
  private final SendMeetingAnswerRequestDecoder mSendMeetingAnswerRequestDecoder;
  private final LicenseManager mLicenseManager;

  @Inject
  public SendMeetingAnswerApi(
    EventRouter eventRouter,
    MeetingManagerService meetingManagerService,
    VideoServerPoolService videoServerPoolService,
    RequestRouter requestRouter,
    ClusterResolver clusterResolver,
    Provisioning provisioning,
    MeetingsApplicationHandler meetingsApplicationHandler,
    SendMeetingAnswerRequestDecoder sendMeetingAnswerRequestDecoder,
    LicenseManager licenseManager
  )
  {
    mEventRouter = eventRouter;
    mMeetingManagerService = meetingManagerService;
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mVideoServerPoolService = videoServerPoolService;
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mSendMeetingAnswerRequestDecoder = sendMeetingAnswerRequestDecoder;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request)
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    int apiVersion = request.getApiVersion();
    // Versions 6 and below throw UnknownApi.
    if (apiVersion < 7) {
      throw new UnknownApi("Api available only for revision > v6");
    }

    // All three conditions are needed for the routed path. When the license has no
    // meeting_rooms_features entry, getOrDefault yields false and the older path runs.
    if (apiVersion >= 17 &&
        mVideoServerPoolService.hasInstancesConfigured() &&
        (Boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false)) {
      // The routed path accepts only full requests; a partial one throws
      // UnsupportedOperationException.
      if (request.isPartial()) {
        throw new UnsupportedOperationException();
      }
      SendMeetingAnswerRequest sendMeetingRequest =
        mSendMeetingAnswerRequestDecoder.decode(request.getBody());

      String meetingId = sendMeetingRequest.getMeetingId();
      Optional<String> meetingServer = mClusterResolver.resolveMeeting(meetingId);

      if (meetingServer.hasValue()) {
        // Server names are compared to decide whether the meeting runs here or must be forwarded.
        if (meetingServer.get().equals(mProvisioning.getLocalServer().getName())) {
          // Only DISMISSED is handled locally; every other answer type gets 400
          // invalid_answer_type. An unknown meeting gets 404 meeting_not_found.
          if (MeetingSession.AnswerType.DISMISSED.equals(sendMeetingRequest.getTypeOfAnswer())) {
            try {
              mMeetingsApplicationHandler.dismissMeetingCall(meetingId, request.getUserId());
            }
            catch (MeetingNotFoundException e) {
              return new NotFoundException(
                "meeting_not_found",
                e.getMessage()).fillRequestAnswer(request);
            }
            return request.answer(200, Containers.emptyContainer());
          } else {
            return new BadRequestException(
              "invalid_answer_type",
              "Invalid answer type").fillRequestAnswer(request);
          }
        }
        else {
          // Forwarded unchanged, with the same API name and body, as a full request from this
          // server.
          return mRequestRouter.processRequest(
            new Request(
              meetingServer.get(),
              mProvisioning.getLocalServer().getName(),
              request.getUserId(),
              apiVersion,
              request.getApiName(),
              false,
              request.getBody()
            )
          ).from(request);
        }
      }
      // A meeting that no server is known to host gets 404 videoserver_not_found.
      return new NotFoundException("videoserver_not_found", "Video server destination not found")
        .fillRequestAnswer(request);
    }
    else {
      Container requestBody = request.getBody();
      String userId = request.getUserId();
      String meetingId = requestBody.getString("meeting_id");
      String typeOfAnswer = requestBody.getString("answer");
      // A partial request records nothing. It republishes the answer string exactly as received,
      // along with its from_session value.
      if (request.isPartial()) {
        String sessionId = requestBody.getString("from_session");
        Container eventBody = new ContainerImpl();

        eventBody.putString("type", "meeting_answered");
        eventBody.putString("conversation_id", meetingId);
        eventBody.putString("meeting_id", meetingId);
        eventBody.putString("from_session", sessionId);
        eventBody.putString("answer", typeOfAnswer);
        mEventRouter.notifyEvent(
          new ChatEvent(
            Optional.of(userId),
            userId,
            7,
            18,
            false,
            eventBody
          )
        );
      }
      else {
        // In a full request the session arrives as requester_session_id and is published as
        // from_session.
        String sessionId = requestBody.getString("requester_session_id");
        try {
          // The answer is uppercased before the enum lookup, so "dismissed" maps to DISMISSED.
          // Unknown names make valueOf throw IllegalArgumentException, and NEVER_ANSWERED is
          // forced into the same 400 reply.
          MeetingSession.AnswerType answerType = MeetingSession.AnswerType.valueOf(typeOfAnswer.toUpperCase());

          if (MeetingSession.AnswerType.NEVER_ANSWERED.equals(answerType)) {
            throw new IllegalArgumentException();
          }

          // The event is sent only if the stored answer matched a meeting, with the answer name in
          // lower case. When no meeting matches, the miss is only logged and the caller still gets
          // 200.
          mMeetingManagerService.setMeetingAnswer(userId, meetingId, answerType).ifPresentOrElse(
            meeting -> {
              Container meetingAnswerRequestBody = new ContainerImpl();

              meetingAnswerRequestBody.putString("type", "meeting_answered");
              meetingAnswerRequestBody.putString("meeting_id", meetingId);
              meetingAnswerRequestBody.putString("conversation_id", meetingId);
              meetingAnswerRequestBody.putString("from_session", sessionId);
              meetingAnswerRequestBody.putString("answer", answerType.toString().toLowerCase());
              mEventRouter.notifyEvent(
                new ChatEvent(
                  Optional.of(userId),
                  userId,
                  7,
                  18,
                  false,
                  meetingAnswerRequestBody
                )
              );
            },
            () -> ZELog.chat.warn(
              "A " + answerType + " request for meeting " + meetingId +
              " was performed by user " + userId + " but it was not found in the meeting"
            )
          );
        }
        catch (IllegalArgumentException ignored) {
          return new BadRequestException(
            "invalid_answer_type",
            "Invalid answer type").fillRequestAnswer(request);
        }
      }
    }

    // Both older-path branches end here with 200 and an empty container.
    return request.answer(200, new ContainerImpl());
  }
}
