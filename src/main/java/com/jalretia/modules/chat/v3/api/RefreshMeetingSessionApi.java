/*
 * Finds the cluster server that holds the meeting. If that is another server, it resends the same
 * body there as a partial request and returns that server's answer. On the holding server it
 * refreshes the requester's session in the meetings handler when the handler knows the meeting id,
 * and otherwise in the meeting manager. A meeting id the resolver cannot place gives a
 * meeting_not_found answer.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;

/**
 * Keeps a session of a meeting alive, so that the session timeout does not drop it.
 *
 * { "meeting_id":"...", "requester_session_id":"..." }
 *
 * The server holding the meeting keeps the session times, so a request is resent there. A meeting
 * room is refreshed through the meetings handler, any other meeting through the meeting manager.
 */
public class RefreshMeetingSessionApi implements Api
{
  private final MeetingsApplicationHandler mMeetingsApplicationHandler;
  private final MeetingManagerService      mMeetingManagerService;
  private final ClusterResolver            mClusterResolver;
  private final RequestRouter              mRequestRouter;
  private final Provisioning               mProvisioning;

  @Inject
  public RefreshMeetingSessionApi(
    MeetingsApplicationHandler meetingsApplicationHandler,
    MeetingManagerService meetingManagerService,
    ClusterResolver clusterResolver,
    RequestRouter requestRouter,
    Provisioning provisioning
  )
  {
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mMeetingManagerService = meetingManagerService;
    mClusterResolver = clusterResolver;
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    final String meetingId = request.getBody().getString( "meeting_id" );
    final String sessionId = request.getBody().getString( "requester_session_id" );

    // Resolution runs whether or not the request is partial, so a partial request that reaches a
    // server not holding the meeting is forwarded again instead of being refreshed there.
    final Optional<String> meetingServer = mClusterResolver.resolveMeeting( meetingId );
    if( !meetingServer.hasValue() )
    {
      return new NotFoundException( "meeting_not_found", "Meeting " + meetingId + " was not found" ).fillRequestAnswer( request );
    }
    // Servers are compared by name, so the local server's name must equal the resolver's value
    // exactly for the refresh to happen here.
    if( !mProvisioning.getLocalServer().getName().equals( meetingServer.get() ) )
    {
      return mRequestRouter.processRequest( new Request(
        meetingServer.get(),
        mProvisioning.getLocalServer().getName(),
        request.getUserId(),
        request.getApiVersion(),
        request.getApiName(),
        true,
        request.getBody()
      ) ).from( request );
    }

    // isPresentById alone picks the store: any meeting id the handler does not know goes to the
    // meeting manager, which takes the user id before the session id.
    if( mMeetingsApplicationHandler.isPresentById( meetingId ) )
    {
      mMeetingsApplicationHandler.keepMemberAlive( request.getUserId(), meetingId, sessionId );
    }
    else
    {
      mMeetingManagerService.refreshSessionTimestamp( meetingId, request.getUserId(), sessionId );
    }
    return request.answer( 200, new ContainerImpl() );
  }
}
