/*
 * Runs in two passes. A full request is only validated and forwarded: after the one-to-one and
 * existence checks it becomes a partial request to the server that resolveRoom names, and that
 * answer is mapped back onto the caller's request. The partial pass reads the room type, owners
 * and members and inserts the new owners. It then notifies the members and answers with the result
 * of a local getConversation call.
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
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.List;

import org.openzal.zal.Provisioning;

/**
 * Makes members of a room its owners (moderators).
 *
 * { "conversation_id":"...", "user_ids":[ ... ] }
 *
 * A full request is resent as partial to the room's server. Only an owner may change owners, and a
 * channel has no owners of its own: its space's owners moderate it. The members are told the new
 * owner list with a conversation_owner_changed event; the answer is the updated conversation.
 */
public class AddConversationOwnerApi implements Api
{
  private final RoomStatements  mRoomStatements;
  private final ClusterResolver mClusterResolver;
  private final RequestRouter   mRequestRouter;
  private final EventHandler    mEventHandler;
  private final Provisioning    mProvisioning;

  @Inject
  public AddConversationOwnerApi(
    RoomStatements roomStatements,
    ClusterResolver clusterResolver,
    RequestRouter requestRouter,
    EventHandler eventHandler,
    Provisioning provisioning
  )
  {
    mRoomStatements = roomStatements;
    mClusterResolver = clusterResolver;
    mRequestRouter = requestRouter;
    mEventHandler = eventHandler;
    mProvisioning = provisioning;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    final String conversationId = request.getBody().getString( "conversation_id" );

    if( !request.isPartial() )
    {
      // An error answer from either check is returned as is, and nothing is forwarded.
      final Optional<Answer> possibleErrors = TeamUtils.conditionChecker(
        TeamUtils.checkNotOneToOneConversation( conversationId, request ),
        TeamUtils.checkRoomExists( mClusterResolver, conversationId, request )
      );
      if( possibleErrors.hasValue() )
      {
        return possibleErrors.get();
      }
      // The forwarded copy keeps the caller's user id, API version, name and body, is marked
      // partial and names the local server as sender.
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

    // Only the partial pass touches the room tables; a room with no stored type answers 404.
    final Optional<RoomType> roomType = mRoomStatements.getRoomType( conversationId );
    if( !roomType.hasValue() )
    {
      return new NotFoundException( "room_type_not_found", "Room type not found" ).fillRequestAnswer( request );
    }
    // A channel gets a 400 and no owner is written.
    if( roomType.get() == RoomType.Channel )
    {
      return new BadRequestException( "invalid_conversation_type", "Invalid conversation type " + roomType.get() ).fillRequestAnswer( request );
    }

    final List<String> owners = mRoomStatements.getOwners( conversationId );
    // The caller must already be an owner, checked against the list as read before any insertion.
    if( !owners.contains( request.getUserId() ) )
    {
      return new ForbiddenException( "user_is_not_a_moderator", "User " + request.getUserId() + " is not a moderator of the room" ).fillRequestAnswer( request );
    }

    final List<String> members = mRoomStatements.getMembers( conversationId );
    // Every id is checked before any is inserted, so a single non-member leaves the owners
    // unchanged; the error names the first non-member found.
    for( String userId : request.getBody().getListString( "user_ids" ) )
    {
      if( !members.contains( userId ) )
      {
        return new BadRequestException( "user_is_not_a_member", "User " + userId + " is not a room member" ).fillRequestAnswer( request );
      }
    }
    for( String userId : request.getBody().getListString( "user_ids" ) )
    {
      mRoomStatements.insertOwner( conversationId, userId );
    }

    final Container event = new ContainerImpl();
    event.putString( "conversation_id", conversationId );
    // The owners are read again after the insertions, so the event carries the complete list,
    // earlier owners included.
    event.putListString( "owners", mRoomStatements.getOwners( conversationId ) );
    mEventHandler.notifyMembersEvent( request.getUserId(), conversationId, roomType.get(), "conversation_owner_changed", event, 1, 18 );

    final Container getConversation = new ContainerImpl();
    getConversation.putString( "conversation_id", conversationId );
    // The answer comes from a full getConversation request sent from the local server to itself,
    // then restated with from as the answer to the caller's request.
    return mRequestRouter.processRequest( new Request(
      mProvisioning.getLocalServer().getName(),
      mProvisioning.getLocalServer().getName(),
      request.getUserId(),
      request.getApiVersion(),
      "getConversation",
      false,
      getConversation
    ) ).from( request );
  }
}
