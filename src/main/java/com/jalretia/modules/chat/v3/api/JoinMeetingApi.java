/*
 * Handles a request to join a meeting, or to keep a session in it alive, and returns an answer.
 * For API version 17 and up, it uses this path only when video servers are configured and the
 * license's "meeting_rooms_features" flag is on. It decodes a typed request, finds the server that
 * hosts the meeting and forwards the request there if that server is not this one. Otherwise it
 * joins through MeetingsApplicationHandler, sends a meeting state event and maps each domain
 * exception to an error answer. In every other case the older path reads fields from the raw body
 * and picks a server through ClusterResolver, falling back to MeetingServerProvider. joinMeeting
 * then checks membership and either joins or refreshes locally, or forwards the request.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Containers;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v17.JoinMeetingRequest;
import com.jalretia.modules.chat.v3.api.dto.v17.JoinMeetingRequestDecoder;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ConflictException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.InternalServerErrorException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.events.MeetingStateEvent;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.InvalidConversationTypeForMeetingException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.SessionAlreadyJoinedException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotARoomMemberException;
import com.jalretia.modules.chat.v3.server.meetings.infrastructure.MeetingServerProvider;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.openzal.zal.Provisioning;

public class JoinMeetingApi implements Api
{

  private final MeetingManagerService             mMeetingManagerService;
  private final MeetingServerProvider             mMeetingServerProvider;
  private final Provisioning                      mProvisioning;
  private final RequestRouter                     mRequestRouter;
  private final ClusterResolver                   mClusterResolver;
  private final RoomStatements                    mRoomStatements;
  private final MeetingsApplicationHandler        mMeetingsApplicationHandler;
  private final EventRouter                       mEventRouter;
  private final JoinMeetingRequestDecoder         mJoinMeetingRequestDecoder;
  /**
   * Decides two things: whether the version-17 path is used at all, and whether it must answer
   * "videoserver_unavailable" before the body is read.
   */
  private final VideoServerPoolService            mVideoServerPoolService;
  private final LicenseManager                    mLicenseManager;

  @Inject
  public JoinMeetingApi(
    MeetingManagerService meetingManagerService,
    MeetingServerProvider meetingServerProvider,
    RequestRouter requestRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    RoomStatements roomStatements,
    MeetingsApplicationHandler meetingsApplicationHandler,
    EventRouter eventRouter,
    JoinMeetingRequestDecoder joinMeetingRequestDecoder,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager
  )
  {
    mMeetingManagerService = meetingManagerService;
    mMeetingServerProvider = meetingServerProvider;
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mRoomStatements = roomStatements;
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mEventRouter = eventRouter;
    mJoinMeetingRequestDecoder = joinMeetingRequestDecoder;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }


  @Override
  public Answer execute(Request request
  ) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Partial requests are refused outright. Requests this class forwards are always built with
    // partial set to false, so they pass this check on the target server.
    if (request.isPartial()) {
      throw new UnsupportedOperationException();
    }
    // All three conditions must hold, otherwise the older path below runs even for version 17 or
    // later. A missing "meeting_rooms_features" key defaults to false, and the cast expects the
    // stored value to be a Boolean.
    if (request.getApiVersion() >= 17
        && mVideoServerPoolService.hasInstancesConfigured()
        && (boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false)
    ){
      // Servers are configured but none is reachable, so the request is answered as service
      // unavailable before the body is decoded.
      if ( !mVideoServerPoolService.hasActiveConnection() ) {
        return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException("videoserver_unavailable", "Video server is unavailable")
            .fillRequestAnswer(request);
      }
      JoinMeetingRequest joinMeetingRequest = mJoinMeetingRequestDecoder.decode(request.getBody());
      String sessionId = joinMeetingRequest.getRequesterSessionId();
      String meetingId = joinMeetingRequest.getMeetingId();
      // Unlike the older path, there is no fallback to MeetingServerProvider here. A meeting id
      // that cannot be resolved goes straight to the "videoserver_not_found" answer in the else
      // branch.
      Optional<String> meetingServer = mClusterResolver.resolveMeeting(meetingId);
      if ( meetingServer.hasValue() ) {
        // When another server hosts the meeting, the request is passed on unchanged in user,
        // version, API name and body. The remote answer is adapted to this request through
        // from(request).
        if ( !meetingServer.get().equals(mProvisioning.getLocalServer().getName()) ) {
          return mRequestRouter.processRequest(new Request(
              meetingServer.get(),
              mProvisioning.getLocalServer().getName(),
              request.getUserId(),
              request.getApiVersion(),
              request.getApiName(),
              false,
              request.getBody()
          )).from(request);
        }
        boolean withWebcam = joinMeetingRequest.isWithWebcam();
        boolean withAudio = joinMeetingRequest.isWithAudio();

        try {
          // The join runs synchronously. If it throws any of the exceptions handled below, no
          // event is sent and the matching error answer is returned.
          Collection<MeetingSessionStatus> meetingSessionStatuses = mMeetingsApplicationHandler.joinMeeting(
              meetingId,
              request.getUserId(),
              sessionId,
              withWebcam,
              withAudio);

          // The event carrying the returned session statuses goes only to the requesting user,
          // with no sender set.
          mEventRouter.notifyEvent(new ChatEvent(
              Optional.empty(),
              request.getUserId(),
              17,
              18,
              false,
              new MeetingStateEvent(meetingId, sessionId, meetingSessionStatuses).encode()
          ));
        }
        catch (MeetingClientException e)
        {
          // Each domain exception maps to one status and one error code. This one uses a fixed
          // message; the others pass on the exception's message.
          return new InternalServerErrorException("videoserver_unavailable", "Internal video server client error").fillRequestAnswer(request);
        }
        catch (MeetingNotFoundException e)
        {
          return new NotFoundException("meeting_not_found", e.getMessage()).fillRequestAnswer(request);
        }
        catch (MeetingClientNotFoundException e)
        {
          return new NotFoundException("meeting_client_not_found", e.getMessage()).fillRequestAnswer(request);
        }
        catch (SessionAlreadyJoinedException e)
        {
          return new ConflictException("session_already_joined", e.getMessage()).fillRequestAnswer(request);
        }
        catch (UserIsNotARoomMemberException e)
        {
          return new ForbiddenException("user_is_not_a_member", e.getMessage()).fillRequestAnswer(request);
        }
        catch (InvalidConversationTypeForMeetingException e)
        {
          return new BadRequestException("invalid_conversation_type", e.getMessage()).fillRequestAnswer(request);
        }
        // Success returns an empty body; the caller gets the meeting state through the event sent
        // above.
        return request.answer(200, Containers.emptyContainer());
      }
      else {
        return new NotFoundException("videoserver_not_found", "Video server destination not found").fillRequestAnswer(request);
      }
    }

    // Older path: "requester_session_id" is read with getString, with no default. "meeting_id"
    // takes priority over "conversation_id" as the meeting key.
    String sessionId = request.getBody().getString("requester_session_id");

    String meetingId;
    if ( request.getBody().has("meeting_id") )
    {
      meetingId = request.getBody().getString("meeting_id");
    }
    else
    {
      meetingId = request.getBody().getString("conversation_id");
    }

    // A ping only refreshes an existing session, so it carries no "desiderata". For example, a
    // version 7 join, or any ping, keeps the defaults: webcam on, audio not muted.
    boolean isPing = request.getBody().optBoolean("is_ping", false);
    boolean wantsWebcam = true;
    boolean audioMuted = false;
    if ( isPing == false && request.getApiVersion() >= 8 )
    {
      // From version 8 on, a non-ping join must include a "desiderata" container with both flags.
      wantsWebcam = request.getBody().getContainer("desiderata").getBoolean("webcam");
      audioMuted = request.getBody().getContainer("desiderata").getBoolean("audio_muted");
    }

    Optional<String> server = mClusterResolver.resolveMeeting(meetingId);
      // If the caller named a "meeting_id" explicitly and it cannot be resolved, the answer is not
      // found. When only "conversation_id" was given, MeetingServerProvider is asked for a
      // destination instead.
      if ( !server.hasValue() && request.getBody().has("meeting_id") )
    {
      return new NotFoundException("meeting_id_not_found", "Meeting ID not found").fillRequestAnswer(request);
    }
    if (server.hasValue())
    {
      return joinMeeting(request, sessionId, meetingId, server.getValue(), isPing, request.getApiVersion(), wantsWebcam, audioMuted);
    }
    java.util.Optional<String> serverDestination = mMeetingServerProvider.getServerDestination(meetingId);
    if (serverDestination.isPresent()){
      return joinMeeting(request, sessionId, meetingId, serverDestination.get(), isPing, request.getApiVersion(), wantsWebcam, audioMuted);
    }
    return new NotFoundException("videoserver_not_found", "Video server destination not found").fillRequestAnswer(request);
  }

  /**
   * Runs the join or ping on this server when serverDestination is the local server name, and
   * otherwise forwards the whole request to that server as a non-partial request.
   */
  private Answer joinMeeting(
      Request request,
      String sessionId,
      String meetingId,
      String serverDestination,
      boolean isPing,
      int apiVersion,
      boolean wantsWebcam,
      boolean audioMuted
  ) throws SQLException, TimeoutError, ServiceUnavailableException, ContainerDecoderException
  {
    if ( serverDestination.equals(mProvisioning.getLocalServer().getName()) )
    {
      // Membership is checked only when the body has "conversation_id", so requests that name only
      // "meeting_id" skip this check.
      String conversationId = request.getBody().optString("conversation_id", null);
      if (conversationId != null)
      {
        // For non-single conversations the member list comes from the database, and
        // TeamUtils.checkUserInGroup supplies the ready-made forbidden answer. For single
        // conversations, TeamUtils derives the members from the conversation id itself.
        if (!TeamUtils.isSingleConversationId(conversationId))
        {
          List<String> members = mRoomStatements.getMembers(conversationId);
          Optional<Answer> forbiddenAnswer = TeamUtils.checkUserInGroup(members, request);
          if(forbiddenAnswer.hasValue())
            return forbiddenAnswer.get();
        }
        else
        {
          if (!TeamUtils.getMembers(conversationId).contains(request.getUserId()))
          {
            return new ForbiddenException("user_is_not_a_member", "User is not a room member").fillRequestAnswer(request);
          }
        }
      }

      // A ping only updates the session's timestamp and never creates a session.
      if ( isPing == true )
      {
        mMeetingManagerService.refreshSessionTimestamp(meetingId, request.getUserId(), sessionId);
      }
      else
      {
        // A non-ping join must include "temporary_client_meeting_id". Default STUN use is turned
        // on from API version 3.
        String temporaryClientMeetingId = request.getBody().getString("temporary_client_meeting_id");
        boolean defaultStuns = apiVersion >= 3;
        // The join is asynchronous. Failures are only logged, and returning null from
        // exceptionally completes the derived future without error.
        mMeetingManagerService.joinMeeting(
            meetingId,
            request.getUserId(),
            sessionId,
            temporaryClientMeetingId,
            defaultStuns,
            request.getApiVersion(),
            wantsWebcam,
            audioMuted
        ).exceptionally(throwable ->
        {
          ZELog.chat.err(throwable.getMessage());
          ZELog.chat.debug(ZEUtils.exceptionToString(throwable));
          return null;
        });
      }

      // Sent for both ping and join without waiting for the asynchronous join, so 200 does not
      // mean the join succeeded.
      return request.answer(200, new ContainerImpl());
    }
    else
    {
      return mRequestRouter.processRequest(
          new Request(serverDestination, mProvisioning.getLocalServer().getName(), request.getUserId(), request.getApiVersion(),
                      request.getApiName(), false, request.getBody())
      ).from(request);
    }
  }
}
