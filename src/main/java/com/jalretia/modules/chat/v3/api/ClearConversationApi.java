/*
 * Clears run in two passes. A full request checks that the requester belongs to the one-to-one
 * conversation or that the room exists, picks the server holding the requester's history, and
 * resends itself there as partial. The partial pass works out the stored destination and target
 * type, writes the clear time, and sends the event and the answer with that same time. Nothing is
 * written on the full pass, so a full request answers with whatever the partial pass returns.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Clears a conversation for the requester: the messages sent up to now no longer show in the
 * requester's history.
 *
 * { "conversation_id":"..." }
 *
 * The clear date is stored where the requester's history of the conversation is read: on the
 * requester's mail host for a one-to-one conversation, on the room's server for a room. The
 * requester is told with a conversation_cleared event.
 */
public class ClearConversationApi implements Api
{
  private final RequestRouter   mRequestRouter;
  private final Provisioning    mProvisioning;
  private final ClusterResolver mClusterResolver;
  private final RoomStatements  mRoomStatements;
  private final EventHandler    mEventHandler;
  private final Clock           mClock;

  @Inject
  public ClearConversationApi(
    RequestRouter requestRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    RoomStatements roomStatements,
    EventHandler eventHandler,
    Clock clock
  )
  {
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mRoomStatements = roomStatements;
    mEventHandler = eventHandler;
    mClock = clock;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Version gate: a request at API 10 or lower gets UnknownApi, as if the API did not exist.
    if( request.getApiVersion() < 11 )
    {
      throw new UnknownApi( request.getApiName() );
    }

    final String conversationId = request.getBody().getString( "conversation_id" );
    // Decided once from the id alone, and used by both passes to choose between the one-to-one
    // path and the room path.
    final boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );

    if( request.isPartial() )
    {
      final String destination;
      final TargetType targetType;
      if( isSingleConversation )
      {
        // For a one-to-one conversation the clear is stored against what getBuddy derives from the
        // requester and the id, not against the conversation id itself.
        destination = TeamUtils.getBuddy( request.getUserId(), conversationId );
        targetType = TargetType.Chat;
      }
      else
      {
        // An empty room type means this server holds no such room, and that answers 404 before any
        // membership check.
        final Optional<RoomType> roomType = mRoomStatements.getRoomType( conversationId );
        if( !roomType.hasValue() )
        {
          final Container error = new ContainerImpl();
          error.putString( "error", "not_found" );
          return request.answer( 404, error );
        }
        // Only members may clear a room; the member list is read on this server, which holds the
        // room.
        final Optional<Answer> notMember = TeamUtils.checkUserInGroup( mRoomStatements.getMembers( conversationId ), request );
        if( notMember.hasValue() )
        {
          return notMember.get();
        }
        destination = conversationId;
        targetType = roomType.get().toTargetType();
      }

      // Taken once, so the stored clear date, the event and the answer all carry the same value.
      final long timestamp = mClock.now();
      mRoomStatements.addClearedConversation( request.getUserId(), destination, timestamp, targetType );

      final Container event = new ContainerImpl();
      event.putString( "conversation_id", conversationId );
      event.putLong( "clear_conversation_timestamp", timestamp );
      // The event goes to the requester alone, who is both sender and recipient; the clear is
      // stored per user, so other members are not touched.
      mEventHandler.notifyUser( request.getUserId(), request.getUserId(), 11, 18, "conversation_cleared", event );

      final Container answer = new ContainerImpl();
      answer.putLong( "clear_conversation_timestamp", timestamp );
      return request.answer( 200, answer );
    }

    final String destinationServer;
    if( isSingleConversation )
    {
      final Optional<Answer> notMember = TeamUtils.checkUserInSingleConversation( conversationId, request );
      if( notMember.hasValue() )
      {
        return notMember.get();
      }
      // Membership is checked here, on the full pass only; the partial pass for a one-to-one
      // conversation does not check it again.
      destinationServer = mProvisioning.assertAccountById( request.getUserId() ).getMailHost();
    }
    else
    {
      final Optional<Answer> notFound = TeamUtils.checkRoomExists( mClusterResolver, conversationId, request );
      if( notFound.hasValue() )
      {
        return notFound.get();
      }
      // The get relies on checkRoomExists having found the room just above.
      destinationServer = mClusterResolver.resolveRoom( conversationId ).get();
    }
    // Resent with the partial flag set and the local server as sender; from ties the routed answer
    // back to the original request.
    return mRequestRouter.processRequest( new Request(
      destinationServer,
      mProvisioning.getLocalServer().getName(),
      request.getUserId(),
      request.getApiVersion(),
      request.getApiName(),
      true,
      request.getBody()
    ) ).from( request );
  }
}
