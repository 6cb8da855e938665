/*
 * Relays one piece of WebRTC data by finding the server that holds the meeting, resending the
 * request there when that is not this server, and otherwise handling it locally. Locally it checks
 * that the requester is a participant, then searches the participants for the one whose sessions
 * include the target session and sends that user an event. An unknown meeting or session gives 404
 * and a requester outside the meeting gives 403.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Provisioning;

/**
 * Relays WebRTC signalling data from one session of a peer-to-peer meeting to another.
 *
 * { "meeting_id":"...", "to_session":"...", "data":{ ... } }
 *
 * The server holding the meeting knows its sessions, so a request is resent there. The data
 * reaches the user owning the target session as a webrtc_data event; the websocket hands it only
 * to that session.
 */
public class SendWebRTCDataApi implements Api
{
  private final MeetingManagerService mMeetingManagerService;
  private final ClusterResolver       mClusterResolver;
  private final RequestRouter         mRequestRouter;
  private final EventRouter           mEventRouter;
  private final Provisioning          mProvisioning;

  @Inject
  public SendWebRTCDataApi(
    MeetingManagerService meetingManagerService,
    ClusterResolver clusterResolver,
    RequestRouter requestRouter,
    EventRouter eventRouter,
    Provisioning provisioning
  )
  {
    mMeetingManagerService = meetingManagerService;
    mClusterResolver = clusterResolver;
    mRequestRouter = requestRouter;
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    final Container body = request.getBody();
    final String meetingId = body.getString( "meeting_id" );

    // An empty result means no server holds the meeting, so the request ends with 404 before any
    // forwarding.
    final Optional<String> meetingServer = mClusterResolver.resolveMeeting( meetingId );
    if( !meetingServer.hasValue() )
    {
      return new NotFoundException( "meeting_not_found", "Meeting " + meetingId + " was not found" ).fillRequestAnswer( request );
    }
    // The forwarded request keeps the API name and the unchanged body, sets the meeting server as
    // destination and this server as source, and is marked partial; its answer is returned through
    // from(request).
    if( !mProvisioning.getLocalServer().getName().equals( meetingServer.get() ) )
    {
      return mRequestRouter.processRequest( new Request(
        meetingServer.get(),
        mProvisioning.getLocalServer().getName(),
        request.getUserId(),
        request.getApiVersion(),
        request.getApiName(),
        true,
        body
      ) ).from( request );
    }

    // Maps each participant's user id to that user's session ids; the requester must be one of the
    // keys.
    final Map<String, Set<String>> participants = mMeetingManagerService.getCurrentParticipantsIdSessionMap( meetingId );
    if( !participants.containsKey( request.getUserId() ) )
    {
      return new ForbiddenException( "user_is_not_a_member", "User " + request.getUserId() + " is not in meeting " + meetingId ).fillRequestAnswer( request );
    }

    final String targetSession = body.getString( "to_session" );
    // The first participant whose sessions contain to_session gets the event. For example, with
    // {u1:[s1,s2], u2:[s3]} and to_session s3, only u2 is notified and the answer is 200 with an
    // empty body.
    for( Map.Entry<String, Set<String>> participant : participants.entrySet() )
    {
      if( participant.getValue().contains( targetSession ) )
      {
        final Container event = new ContainerImpl();
        event.putString( "type", "webrtc_data" );
        event.putString( "meeting_id", meetingId );
        event.putString( "user_id", request.getUserId() );
        // When requester_session_id is absent, from_session is sent as an empty string.
        event.putString( "from_session", body.optString( "requester_session_id", "" ) );
        event.putString( "to_session", targetSession );
        event.putContainer( "data", body.getContainer( "data" ) );
        // The event is addressed to the user owning the target session, with the requester as
        // sender.
        mEventRouter.notifyEvent( new ChatEvent(
          Optional.of( request.getUserId() ),
          participant.getKey(),
          1,
          18,
          false,
          event
        ) );
        return request.answer( 200, new ContainerImpl() );
      }
    }
    // Reached only when no participant's session set holds to_session.
    return new NotFoundException( "meeting_client_not_found", "Session " + targetSession + " is not in meeting " + meetingId ).fillRequestAnswer( request );
  }
}
