/*
 * Works in two phases, and ackEvent builds the same event shape in both. A full request checks
 * membership or room existence and collects the servers that store the read marker. It fetches the
 * message through TeamUtils.retrieveMessage to learn its date, then sends a new body with the
 * conversation id, the message id and that date as a partial request to each server. A partial
 * request upserts the marker for the requester and the destination. For a room the event is sent
 * from the partial request on the room's server; for a one-to-one conversation it is sent once by
 * the full request after forwarding.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

/**
 * Marks a conversation read by the requester up to a message.
 *
 * { "conversation_id":"...", "message_id":"..." }
 *
 * The full request finds the message, stores the read marker where the conversation's messages
 * are read, with partial requests, and tells the members with a message_ack event. A one-to-one
 * marker is stored on the mail hosts of both members, because each of them computes what the
 * other has read.
 */
public class SendMessageAckApi implements Api
{
  private final RequestRouter       mRequestRouter;
  private final Provisioning        mProvisioning;
  private final ClusterResolver     mClusterResolver;
  private final RoomStatements      mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final EventHandler        mEventHandler;

  @Inject
  public SendMessageAckApi(
    RequestRouter requestRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    EventHandler eventHandler
  )
  {
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mEventHandler = eventHandler;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    final String conversationId = request.getBody().getString( "conversation_id" );
    final String messageId = request.getBody().getString( "message_id" );
    final boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );

    if( request.isPartial() )
    {
      // A one-to-one marker is keyed by the other member's id, a room marker by the room id.
      final String destination = isSingleConversation
        ? TeamUtils.getBuddy( request.getUserId(), conversationId )
        : conversationId;
      // The date is read from the body the full request built, not from the client, so it is the
      // stored message's date; an upsert replaces any earlier marker for the same reader and
      // destination.
      mImMessageStatements.upsertMessageRead(
        request.getUserId(),
        destination,
        request.getBody().getLong( "date" ),
        messageId
      );
      // A room has one server, which tells the room members.
      if( !isSingleConversation )
      {
        // When this server has no type for the room, the marker is still stored but no event is
        // sent.
        final Optional<RoomType> roomType = mRoomStatements.getRoomType( conversationId );
        if( roomType.hasValue() )
        {
          mEventHandler.notifyMembersEvent(
            request.getUserId(), conversationId, roomType.get(), "message_ack", ackEvent( request.getBody(), request.getUserId() ), 1, 18
          );
        }
      }
      return request.answer( 200, new ContainerImpl() );
    }

    // The LinkedHashSet drops duplicates, so members sharing one mail host cause one partial
    // request, not two.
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
      servers.add( mClusterResolver.resolveRoom( conversationId ).get() );
    }

    // The message must be readable by the requester; its date is the read marker.
    final Pair<Optional<Container>, Optional<Answer>> message = TeamUtils.retrieveMessage(
      messageId, conversationId, request.getUserId(), request.getApiVersion(), mRequestRouter, mProvisioning
    );
    // When no message comes back, the second element of the pair is expected to hold the error
    // answer, which is returned for the caller's request.
    if( !message.getFirst().hasValue() )
    {
      return message.getSecond().get().from( request );
    }
    final long date = message.getFirst().get().getLong( "date" );

    // A new body replaces the client's, so the partial requests receive only the conversation id,
    // the message id and the looked-up date.
    final Container body = new ContainerImpl();
    body.putString( "conversation_id", conversationId );
    body.putString( "message_id", messageId );
    body.putLong( "date", date );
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
    // The answers of the partial requests are not read, so the reply below does not depend on
    // them.
    mRequestRouter.processRequests( requests );

    // Both mail hosts store a one-to-one marker, so sending the event here, once, keeps each
    // member from receiving it twice.
    if( isSingleConversation )
    {
      mEventHandler.notifyMembersSingleChatEvent(
        request.getUserId(), conversationId, "message_ack", ackEvent( body, request.getUserId() ), 1, 18
      );
    }

    return request.answer( 200, new ContainerImpl() );
  }

  /**
   * Copies conversation_id, message_id and date from a body that must hold all three, and sets
   * "from" to the reader.
   */
  private static Container ackEvent( Container body, String reader )
  {
    final Container event = new ContainerImpl();
    event.putString( "conversation_id", body.getString( "conversation_id" ) );
    event.putString( "message_id", body.getString( "message_id" ) );
    event.putString( "from", reader );
    event.putLong( "date", body.getLong( "date" ) );
    return event;
  }
}
