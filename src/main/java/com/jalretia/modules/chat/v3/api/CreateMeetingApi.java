/*
 * Handles meeting creation for API version 17 and later. execute first checks that the license
 * enables meeting rooms and that a video server pool is configured and connected. It then decodes
 * the body and asks MeetingServerProvider which server holds meetings for the conversation. If
 * that server is this one, MeetingsApplicationHandler creates the meeting and its MeetingDTO is
 * returned; otherwise the same request is routed there through RequestRouter. Most refusals come
 * back as error answers filled from the server exception types rather than thrown.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.v3.api.dto.v17.CreateMeetingRequest;
import com.jalretia.modules.chat.v3.api.dto.v17.CreateMeetingRequestDecoder;
import com.jalretia.modules.chat.v3.api.dto.v17.MeetingDTO;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.domain.Meeting;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.InvalidConversationTypeForMeetingException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingAlreadyExistsException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotARoomMemberException;
import com.jalretia.modules.chat.v3.server.meetings.infrastructure.MeetingServerProvider;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;

import java.sql.SQLException;
import java.util.Optional;

import org.openzal.zal.Provisioning;

public class CreateMeetingApi implements Api
{

  private final MeetingsApplicationHandler      mMeetingsApplicationHandler;
  private final MeetingServerProvider           mMeetingServerProvider;
  /**
   * Used only when the conversation's meeting server is another host.
   */
  private final RequestRouter                   mRequestRouter;
  private final CreateMeetingRequestDecoder     mCreateMeetingRequestDecoder;
  private final VideoServerPoolService          mVideoServerPoolService;
  private final Provisioning                    mProvisioning;
  private final AccountConfig                   mAccountConfig;
  private final LicenseManager                  mLicenseManager;


  @Inject
  public CreateMeetingApi(
      MeetingsApplicationHandler meetingsApplicationHandler,
      MeetingServerProvider meetingServerProvider,
      RequestRouter requestRouter,
      CreateMeetingRequestDecoder createMeetingRequestDecoder,
      VideoServerPoolService videoServerPoolService,
      Provisioning provisioning,
      AccountConfig accountConfig,
      LicenseManager licenseManager
  )
  {
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mMeetingServerProvider = meetingServerProvider;
    mRequestRouter = requestRouter;
    mCreateMeetingRequestDecoder = createMeetingRequestDecoder;
    mVideoServerPoolService = videoServerPoolService;
    mProvisioning = provisioning;
    mAccountConfig = accountConfig;
    mLicenseManager = licenseManager;
  }


  @Override
  public Answer execute( final Request request )
      throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Partial requests are not handled by this API and raise instead of producing an answer.
    if( request.isPartial() )
    {
      throw new UnsupportedOperationException();
    }
    final int    apiVersion = request.getApiVersion();
    final String apiName    = request.getApiName();
    // Older clients get UnknownApi, as if the call did not exist for them.
    if( apiVersion < 17 )
    {
      throw new UnknownApi( apiName );
    }

    // Reads the extra features of the ZxChat license module; a missing key counts as false, and
    // any stored value is cast to Boolean.
    boolean meetingsFeatureSupported = (Boolean) mLicenseManager.getLicense().getModule( "ZxChat" ).getExtraFeatures()
        .getOrDefault( "meeting_rooms_features", false );
    if( !meetingsFeatureSupported )
    {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
          "meeting_rooms_features_not_supported",
          "Meeting rooms features are not supported"
      ).fillRequestAnswer( request );
    }

    // These checks run before the body is decoded, so a missing or disconnected video setup is
    // reported even for a malformed body.
    if( !this.mVideoServerPoolService.hasInstancesConfigured() )
    {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
          "videoserver_not_configured",
          "There are no video server instances configured"
      ).fillRequestAnswer( request );
    }

    // A pool that is configured but has no active connection gets its own error code,
    // videoserver_unavailable, distinct from videoserver_not_configured.
    if( !this.mVideoServerPoolService.hasActiveConnection() )
    {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
          "videoserver_unavailable",
          "Video server is unavailable"
      ).fillRequestAnswer( request );
    }

    // Decoding errors surface as ContainerDecoderException, declared by execute, rather than as an
    // error answer.
    final CreateMeetingRequest createMeetingRequest = this.mCreateMeetingRequestDecoder.decode( request.getBody() );

    final String       conversationId        = createMeetingRequest.getConversationId();
    // An empty result means no server is known for this conversation and leads to the not-found
    // answer at the end.
    final Optional<String> optionalServerDestination = this.mMeetingServerProvider.getServerDestination( conversationId );

    if( optionalServerDestination.isPresent() )
    {
      final String serverDestination = optionalServerDestination.get();
      final String userId         = request.getUserId();
      final boolean  scheduled      = createMeetingRequest.isScheduled();

      // An unknown account id gives null, which the Optional maps to false, so such a requester
      // counts as unlicensed.
      boolean requesterLicensed = Optional
          .ofNullable( this.mProvisioning.getAccountById( userId ) )
          .map( this.mAccountConfig::isTeamChatEnabledAndLicensed )
          .orElse( false );

      // Only scheduled meetings need a licensed requester; an unscheduled meeting proceeds either
      // way. This check runs before any forwarding, so a refused request never reaches the
      // destination server.
      if( scheduled && !requesterLicensed )
      {
        return new ForbiddenException(
            "requester_is_not_a_pro_user",
            "Requester " + userId + " is not a PRO user"
        ).fillRequestAnswer( request );
      }

      final String currentServer = this.mProvisioning.getLocalServer().getName();
      // Meetings are created only on the server the provider names; the match is exact string
      // equality with the local server's name.
      if( serverDestination.equals( currentServer ) )
      {
        final String meetingName = createMeetingRequest.getMeetingName();

        try
        {
          Meeting newMeeting = this.mMeetingsApplicationHandler.createMeeting(
              userId,
              conversationId,
              meetingName,
              scheduled
          );

          // Returns 200 with the encoded meeting: id, room id, name, members, start time and
          // scheduled flag.
          return request.answer(
              200,
              new MeetingDTO(
                  newMeeting.getId(),
                  newMeeting.getRoomId(),
                  newMeeting.getName(),
                  newMeeting.getMembers(),
                  newMeeting.getStartedAt(),
                  newMeeting.isScheduled()
              ).encode()
          );
        }
        catch( MeetingAlreadyExistsException e )
        {
          // Each domain failure from createMeeting maps to a 400 answer with its own error code;
          // any other exception propagates to the caller.
          return new BadRequestException(
              "meeting_already_exists",
              "Meeting already exists"
          ).fillRequestAnswer( request );
        }
        catch( UserIsNotARoomMemberException e )
        {
          return new BadRequestException(
              "creator_is_not_a_member",
              "Creator is not a room member"
          ).fillRequestAnswer( request );
        }
        catch( InvalidConversationTypeForMeetingException e )
        {
          return new BadRequestException(
              "invalid_conversation_type",
              "Invalid conversation type"
          ).fillRequestAnswer( request );
        }
      }
      else
      {
        // The forwarded request keeps the caller's user id, API version, API name and body, and
        // names this server as the source.
        return this.mRequestRouter.processRequest(
            new Request(
                serverDestination,
                currentServer,
                userId,
                apiVersion,
                apiName,
                false,
                request.getBody()
            )
        ).from( request );
      }
    }
    else
    {
      // Reached when the provider returned no server for the conversation.
      return new NotFoundException(
          "videoserver_not_found",
          "Video server destination not found"
      ).fillRequestAnswer( request );
    }

  }

}
