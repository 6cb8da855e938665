/*
 * Deletion runs in two passes like the other conversation APIs. The full pass checks one-to-one
 * membership or room existence, picks the server holding the messages and resends the request
 * there as partial. The partial pass checks membership again, then walks the ids one by one. Each
 * id is looked up and tested against ordered rules, then either recorded with an error or
 * rewritten as deleted, stored and announced to the conversation members. A failing id never stops
 * the loop, so the answer is 200 whatever the mix of outcomes.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Deletes some of the requester's own messages of a conversation. A deleted message stays in the
 * history as a deleted_message with no text.
 *
 * { "conversation_id":"...", "message_ids":[ ... ] }
 *
 * Only the requester's own text and file messages can be deleted, and only within the account's
 * time limit. A full request is resent as partial to the server holding the messages: the
 * requester's mail host for a one-to-one conversation, the room's server for a room. The answer
 * lists the deleted ids and an error for each id that was not deleted.
 */
public class DeleteMessagesApi implements Api
{
  private final RequestRouter       mRequestRouter;
  private final Provisioning        mProvisioning;
  private final ClusterResolver     mClusterResolver;
  private final RoomStatements      mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final MessageConverter    mMessageConverter;
  private final EventHandler        mEventHandler;
  private final AccountConfig       mAccountConfig;
  private final Clock               mClock;

  @Inject
  public DeleteMessagesApi(
    RequestRouter requestRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    MessageConverter messageConverter,
    EventHandler eventHandler,
    ConfigProvider configProvider,
    Clock clock
  )
  {
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mMessageConverter = messageConverter;
    mEventHandler = eventHandler;
    // The account config is taken once at construction and read on each request for the time
    // limit.
    mAccountConfig = configProvider.getAccountConfig();
    mClock = clock;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Requests at API 8 or below get UnknownApi.
    if( request.getApiVersion() < 9 )
    {
      throw new UnknownApi( request.getApiName() );
    }

    final String conversationId = request.getBody().getString( "conversation_id" );
    final boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );

    if( !request.isPartial() )
    {
      final String destinationServer;
      if( isSingleConversation )
      {
        final Optional<Answer> notMember = TeamUtils.checkUserInSingleConversation( conversationId, request );
        if( notMember.hasValue() )
        {
          return notMember.get();
        }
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

    final String destination;
    // Stays empty for a one-to-one conversation; only the room branch sets it, and only the room
    // branch reads it later.
    Optional<RoomType> roomType = Optional.empty();
    if( isSingleConversation )
    {
      // Membership is checked on this pass too, so the partial pass does not rely on the full pass
      // having run.
      final Optional<Answer> notMember = TeamUtils.checkUserInSingleConversation( conversationId, request );
      if( notMember.hasValue() )
      {
        return notMember.get();
      }
      // Messages of a one-to-one conversation are looked up by what getBuddy derives, not by the
      // conversation id.
      destination = TeamUtils.getBuddy( request.getUserId(), conversationId );
    }
    else
    {
      roomType = mRoomStatements.getRoomType( conversationId );
      if( !roomType.hasValue() )
      {
        final Container body = new ContainerImpl();
        body.putString( "error", "not_found" );
        body.putString( "__debug_info", "Room " + conversationId + " was not found" );
        return request.answer( 404, body );
      }
      final Optional<Answer> notMember = TeamUtils.checkUserInGroup( mRoomStatements.getMembers( conversationId ), request );
      if( notMember.hasValue() )
      {
        return notMember.get();
      }
      destination = conversationId;
    }

    final Account requester = mProvisioning.assertAccountById( request.getUserId() );
    final List<String> deleted = new ArrayList<>();
    final List<Container> errors = new ArrayList<>();
    // An empty id list yields 200 with both lists empty. A repeated id is deleted on its first
    // occurrence and then fails with bad_request, because it is already marked deleted.
    for( String messageId : request.getBody().getListString( "message_ids" ) )
    {
      final Optional<ImMessage> message = mImMessageStatements.getMessage( destination, messageId );
      final Optional<String> error;
      // The rules are tested in this order, and the first that fails sets the error: missing,
      // someone else's message, already deleted or of a type outside the allowed set, then too
      // old.
      if( !message.hasValue() )
      {
        error = Optional.of( "not_found" );
      }
      else if( !message.get().getSender().equals( request.getUserId() ) )
      {
        error = Optional.of( "not_allowed" );
      }
      else if( message.get().isDeleted() || !Team.Config.sAllowedDeleteMessageTypes.contains( message.get().getEventType() ) )
      {
        error = Optional.of( "bad_request" );
      }
      else if( Duration.ofMillis( mClock.now() - message.get().getSentTimestamp() ).toMinutes() >=
               mAccountConfig.getTeamDeleteMessageTimeLimit( requester ) )
      {
        // Elapsed time is cut to whole minutes and compared with >=. With a limit of 15, a message
        // sent 14 min 59 s ago gives 14 and may be deleted, while one sent 15 min 30 s ago gives
        // 15 and is too old. A limit of 0 makes every message too old.
        error = Optional.of( "message_too_old" );
      }
      else
      {
        error = Optional.empty();
      }

      if( error.hasValue() )
      {
        final Container failure = new ContainerImpl();
        failure.putString( "error", error.get() );
        failure.putString( "message_id", messageId );
        errors.add( failure );
        continue;
      }

      // The rebuilt message keeps the id, sent time, sender, destination, reply and forward links,
      // reactions and extra info. It takes the current time after the sent time, the flag set to
      // true and an empty string, so the stored text is dropped.
      final ImMessage original = message.get();
      final ImMessage deletedMessage = new ImMessage(
        original.getId(),
        original.getSentTimestamp(),
        mClock.now(),
        original.getEventType(),
        original.getTargetType(),
        original.getIndexStatus(),
        original.getSender(),
        original.getDestination(),
        true,
        original.getRepliedTo(),
        original.getForwardedFrom(),
        "",
        original.getReactions(),
        original.getTypeExtrainfo()
      );
      // Each message is stored and announced on its own, with no enclosing transaction, so a later
      // exception does not undo earlier deletions.
      mImMessageStatements.update( deletedMessage );
      deleted.add( messageId );

      final Container event = new ContainerImpl();
      event.putContainer( "message", mMessageConverter.convertConversationMessage( conversationId, deletedMessage ) );
      // One-to-one and room conversations use different notifiers; the room notifier needs the
      // room type read above.
      if( isSingleConversation )
      {
        mEventHandler.notifyMembersSingleChatEvent( request.getUserId(), conversationId, "deleted_message", event, 9, 18 );
      }
      else
      {
        mEventHandler.notifyMembersEvent( request.getUserId(), conversationId, roomType.get(), "deleted_message", event, 9, 18 );
      }
    }

    // message_ids lists only the ids actually deleted, while each failure carries its own id and
    // error code.
    final Container answer = new ContainerImpl();
    answer.putListString( "message_ids", deleted );
    answer.putListContainer( "errors", errors );
    return request.answer( 200, answer );
  }
}
