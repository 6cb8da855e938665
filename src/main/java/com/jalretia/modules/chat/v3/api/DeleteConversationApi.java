/*
 * Deletion also runs in two passes. The full pass rejects one-to-one ids and unknown rooms, then
 * resends the request as partial to the room's server. The partial pass finds the room type,
 * checks the requester against the owners that govern the room, and builds the list of rooms to
 * delete. It passes each room to deleteRoom, which notifies members, removes the room's rows in
 * one transaction, asks each member's server to drop the join and broadcasts the removal.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.tordara.jalretia.lib.log.ZELog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Deletes a room with its messages and settings. Only an owner may do it; a space goes with its
 * channels.
 *
 * { "conversation_id":"..." }
 *
 * A full request is resent as partial to the room's server. The members are told with a
 * conversation_deleted event before the room goes, and every server with a remove_conversation
 * internal event after.
 */
public class DeleteConversationApi implements Api
{
  private final RoomStatements      mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final ClusterResolver     mClusterResolver;
  private final RequestRouter       mRequestRouter;
  private final EventHandler        mEventHandler;
  private final EventRouter         mEventRouter;
  private final Provisioning        mProvisioning;
  private final DbHelper            mDbHelper;

  @Inject
  public DeleteConversationApi(
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    ClusterResolver clusterResolver,
    RequestRouter requestRouter,
    EventHandler eventHandler,
    EventRouter eventRouter,
    Provisioning provisioning,
    ChatDbHandler chatDbHandler
  )
  {
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mClusterResolver = clusterResolver;
    mRequestRouter = requestRouter;
    mEventHandler = eventHandler;
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
    // The helper is built here from the chat database handler and gives deleteRoom its
    // transactions.
    mDbHelper = new DbHelper(chatDbHandler);
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    final String conversationId = request.getBody().getString( "conversation_id" );

    if( !request.isPartial() )
    {
      // Both checks are evaluated as arguments, and an error from either is returned before any
      // routing.
      final Optional<Answer> possibleErrors = TeamUtils.conditionChecker(
        TeamUtils.checkNotOneToOneConversation( conversationId, request ),
        TeamUtils.checkRoomExists( mClusterResolver, conversationId, request )
      );
      if( possibleErrors.hasValue() )
      {
        return possibleErrors.get();
      }
      // The get on resolveRoom relies on the existence check above having passed.
      return mRequestRouter.processRequest( new Request(
        mClusterResolver.resolveRoom( conversationId ).get(),
        mProvisioning.getLocalServer().getName(),
        request.getUserId(),
        request.getApiVersion(),
        request.getApiName(),
        true,
        request.getBody()
      ) ).from( request );
    }

    final Optional<RoomType> roomType = mRoomStatements.getRoomType( conversationId );
    if( !roomType.hasValue() )
    {
      return new NotFoundException( "room_type_not_found", "Room type not found" ).fillRequestAnswer( request );
    }

    final List<String> owners;
    // A channel's rights come from its space, so the owners are read for the channel's space id
    // rather than for the channel.
    if( roomType.get() == RoomType.Channel )
    {
      owners = mRoomStatements.getOwners( mRoomStatements.getRoomInfo( conversationId, RoomType.Channel ).get().getSpaceId().get() );
    }
    else
    {
      owners = mRoomStatements.getOwners( conversationId );
    }
    // Only users in the owners list pass; everyone else gets the forbidden answer.
    if( !owners.contains( request.getUserId() ) )
    {
      return new ForbiddenException( "user_is_not_a_moderator", "User " + request.getUserId() + " is not a moderator of the room" ).fillRequestAnswer( request );
    }

    final List<String> rooms = new ArrayList<>();
    // For a space, every channel whose second pair element is the space id is collected first, and
    // the space is appended last, so its channels go before it. For example, space S with channels
    // A and B is deleted in the order A, B, S.
    if( roomType.get() == RoomType.Space )
    {
      for( org.openzal.zal.Pair<String, String> channel : mRoomStatements.getChannels() )
      {
        if( conversationId.equals( channel.getSecond() ) )
        {
          rooms.add( channel.getFirst() );
        }
      }
    }
    rooms.add( conversationId );

    for( String roomId : rooms )
    {
      // Collected channels are deleted as Channel; only the requested id uses its stored type. A
      // failure partway stops the loop, and the rooms already deleted stay removed.
      deleteRoom( request, roomId, roomId.equals( conversationId ) ? roomType.get() : RoomType.Channel );
    }
    return request.answer( 200, new ContainerImpl() );
  }

  private void deleteRoom( Request request, String roomId, RoomType roomType )
    throws SQLException, TimeoutError, ServiceUnavailableException, ContainerDecoderException
  {
    final Container event = new ContainerImpl();
    event.putString( "conversation_id", roomId );
    event.putString( "from", request.getUserId() );
    // Sent before the rows go, while the room and its members still exist.
    mEventHandler.notifyMembersEvent( request.getUserId(), roomId, roomType, "conversation_deleted", event, 1, 18 );

    // Read before the transaction removes the room's subscriptions, so the join removals below
    // still know the members.
    final List<String> members = mRoomStatements.getMembers( roomId );
    // Every deletion below uses this one connection, so they all commit together. On an SQL or
    // runtime error they all roll back and the error is rethrown, so no join removals or internal
    // event follow a failed delete.
    final DbHelper.DbConnection dbConnection = mDbHelper.beginTransaction();
    try
    {
      mRoomStatements.removeRoomQueue( dbConnection, roomId );
      mImMessageStatements.deleteAllRoomMessages( dbConnection, roomId );
      mRoomStatements.removeSubscriptionByGroupAddress( dbConnection, roomId );
      // Owners are read on the same connection, so the removal works from the transaction's own
      // view.
      for( String owner : mRoomStatements.getOwners( dbConnection, roomId ) )
      {
        mRoomStatements.removeOwner( dbConnection, roomId, owner );
      }
      mRoomStatements.removeAllMutesForConversation( dbConnection, roomId );
      mRoomStatements.removeAllClearsForConversation( dbConnection, roomId );
      mRoomStatements.deleteConversationMetadata( dbConnection, roomId, roomType );
      dbConnection.commitAndClose();
    }
    catch( SQLException | RuntimeException e )
    {
      dbConnection.rollbackAndClose();
      throw e;
    }

    // Each member's list of joined rooms lives on the member's own server.
    final List<Request> joinRemovals = new ArrayList<>( members.size() );
    for( String member : members )
    {
      final Account account = mProvisioning.getAccountById( member );
      // Members with no account on this system are skipped, and no join removal is sent for them.
      if( account == null )
      {
        continue;
      }
      final Container body = new ContainerImpl();
      body.putString( "conversation_id", roomId );
      body.putString( "user_id", member );
      body.putBoolean( "only_remove_join", true );
      joinRemovals.add( new Request(
        account.getMailHost(),
        mProvisioning.getLocalServer().getName(),
        request.getUserId(),
        request.getApiVersion(),
        "kickFromConversation",
        true,
        body
      ) );
    }
    // The join removals go out as one batch after the commit.
    mRequestRouter.processRequests( joinRemovals );

    final Container removed = new ContainerImpl();
    removed.putString( "type", "remove_conversation" );
    removed.putString( "conversation_id", roomId );
    removed.putString( "server", mProvisioning.getLocalServer().getName() );
    // Tells the servers that the room is gone, naming this server as the source.
    mEventRouter.notifyInternalEvent( new InternalChatEvent( mProvisioning.getLocalServer().getName(), 1, 18, removed ) );
    ZELog.chat.info( request.getUserId() + " deleted " + roomType + " " + roomId );
  }
}
