/*
 * Works in two phases that decide the status from the body the same way. A full request checks
 * membership or room existence and collects the servers that keep the setting. It resends the
 * unchanged body to each of them as a partial request. Only if every answer is 200 does it emit
 * the conversation_muted event and answer with the status. A partial request compares the stored
 * status for the requester and the destination, and writes only when the status actually changes.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.NotificationStatus;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Provisioning;

/**
 * Sets whether the requester is notified of a conversation's messages.
 *
 * { "conversation_id":"...", "notification_status":"muted" | "active" }
 *
 * The setting is stored wherever the conversation's events are sent from: on the mail hosts of
 * both members of a one-to-one conversation, on the room's server for a room. The requester is
 * told with a conversation_muted event.
 */
public class MuteConversationApi implements Api
{
  private final RequestRouter   mRequestRouter;
  private final Provisioning    mProvisioning;
  private final ClusterResolver mClusterResolver;
  private final RoomStatements  mRoomStatements;
  private final EventHandler    mEventHandler;

  @Inject
  public MuteConversationApi(
    RequestRouter requestRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    RoomStatements roomStatements,
    EventHandler eventHandler
  )
  {
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mRoomStatements = roomStatements;
    mEventHandler = eventHandler;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Below version 10 the request fails as an unknown API, as though no such API were registered.
    if( request.getApiVersion() < 10 )
    {
      throw new UnknownApi( request.getApiName() );
    }

    final Container body = request.getBody();
    final String conversationId = body.getString( "conversation_id" );
    final boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );
    // Any value other than the exact string "muted" counts as active, so a misspelled status
    // unmutes rather than failing.
    final NotificationStatus status = "muted".equals( body.getString( "notification_status" ) )
      ? NotificationStatus.MUTED
      : NotificationStatus.ACTIVE;

    if( request.isPartial() )
    {
      final String destination;
      final TargetType targetType;
      // For a one-to-one conversation the setting is keyed by the other member's id, which is
      // derived from the requester and the conversation id, not by the conversation id itself.
      if( isSingleConversation )
      {
        destination = TeamUtils.getBuddy( request.getUserId(), conversationId );
        targetType = TargetType.Chat;
      }
      else
      {
        // The partial phase runs no membership check, because the full request already ran it; a
        // room with no type on this server answers 404.
        final Optional<RoomType> roomType = mRoomStatements.getRoomType( conversationId );
        if( !roomType.hasValue() )
        {
          final Container error = new ContainerImpl();
          error.putString( "error", "not_found" );
          return request.answer( 404, error );
        }
        destination = conversationId;
        targetType = roomType.get().toTargetType();
      }

      // Checking the stored status keeps repeats harmless: muting an already muted conversation,
      // or unmuting an active one, writes nothing and still answers 200.
      final NotificationStatus current = mRoomStatements.checkConversationNotificationStatus( request.getUserId(), destination );
      if( status == NotificationStatus.MUTED && current != NotificationStatus.MUTED )
      {
        mRoomStatements.muteConversation( request.getUserId(), destination, targetType );
      }
      else if( status == NotificationStatus.ACTIVE && current == NotificationStatus.MUTED )
      {
        mRoomStatements.unmuteConversation( request.getUserId(), destination );
      }
      return request.answer( 200, new ContainerImpl() );
    }

    // The LinkedHashSet drops duplicates: when both members share one mail host, the host is sent
    // one request, not two.
    final Set<String> servers = new LinkedHashSet<>();
    if( isSingleConversation )
    {
      final Optional<Answer> notMember = TeamUtils.checkUserInSingleConversation( conversationId, request );
      if( notMember.hasValue() )
      {
        return notMember.get();
      }
      servers.add( mProvisioning.assertAccountById( request.getUserId() ).getMailHost() );
      servers.add( mProvisioning.assertAccountById( TeamUtils.getBuddy( request.getUserId(), conversationId ) ).getMailHost() );
    }
    else
    {
      final Optional<Answer> notFound = TeamUtils.checkRoomExists( mClusterResolver, conversationId, request );
      if( notFound.hasValue() )
      {
        return notFound.get();
      }
      // checkRoomExists found no error, so resolveRoom is expected to hold a value here.
      servers.add( mClusterResolver.resolveRoom( conversationId ).get() );
    }

    final List<Request> requests = new ArrayList<>( servers.size() );
    for( String server : servers )
    {
      requests.add( new Request(
        server,
        mProvisioning.getLocalServer().getName(),
        request.getUserId(),
        request.getApiVersion(),
        request.getApiName(),
        true,
        body
      ) );
    }
    // The first non-200 answer is returned unchanged and no event is sent, while hosts that
    // already answered keep their new setting.
    for( Answer answer : mRequestRouter.processRequests( requests ) )
    {
      if( answer.getHttpStatus() != 200 )
      {
        return answer.from( request );
      }
    }

    final Container event = new ContainerImpl();
    event.putString( "conversation_id", conversationId );
    event.putString( "notification_status", status.toString() );
    // The requester is both sender and recipient of the event, so the requester's own sessions
    // learn of the change.
    mEventHandler.notifyUser( request.getUserId(), request.getUserId(), 10, 18, "conversation_muted", event );

    final Container answer = new ContainerImpl();
    answer.putString( "notification_status", status.toString() );
    return request.answer( 200, answer );
  }
}
