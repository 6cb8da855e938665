/*
 * Works in two phases. A full request checks membership or room existence and forwards the
 * unchanged body as a partial request to the server that stores the message. The partial request
 * checks the length limit, whether replies are allowed, membership again, and that the recipient
 * account or the room exists and is not a space. It then inserts a message with a random id and
 * the current time. The new_message event and the audit entry follow, and the answer carries the
 * id and the date. A reply embeds the replied-to message in the event, or a not_found stub when
 * that message cannot be read.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.chat.v3.utils.AuditLogger;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Sends a text message to a conversation.
 *
 * { "conversation_id":"...", "message":"text", ?"replied_to":"message id",
 *   ?"temporary_client_message_id":"..." }
 *
 * A full request is resent as partial to the server that stores the message: the sender's mail
 * host for a one-to-one conversation, the room's server for a room. The partial request stores the
 * message and tells the members with a new_message event; its answer carries the message id and
 * date.
 */
public class SendTextMessageApi implements Api
{
  private final RequestRouter       mRequestRouter;
  private final Provisioning        mProvisioning;
  private final ClusterResolver     mClusterResolver;
  private final RoomStatements      mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final MessageConverter    mMessageConverter;
  private final EventHandler        mEventHandler;
  private final AuditLogger         mAuditLogger;
  private final AccountConfig       mAccountConfig;
  private final Clock               mClock;

  @Inject
  public SendTextMessageApi(
    RequestRouter requestRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    MessageConverter messageConverter,
    EventHandler eventHandler,
    AuditLogger auditLogger,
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
    mAuditLogger = auditLogger;
    mAccountConfig = configProvider.getAccountConfig();
    mClock = clock;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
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
        // A one-to-one message is stored on the sender's mail host, so only the sender's account
        // is looked up here.
        destinationServer = mProvisioning.assertAccountById( request.getUserId() ).getMailHost();
      }
      else
      {
        final Optional<Answer> notFound = TeamUtils.checkRoomExists( mClusterResolver, conversationId, request );
        if( notFound.hasValue() )
        {
          return notFound.get();
        }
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

    final String text = request.getBody().getString( "message" );
    // The limit is exclusive of longer texts only: a text of exactly sMessageTextLengthLimit
    // characters passes and one more gives 413. The length is counted in Java chars, so a
    // character outside the Basic Multilingual Plane counts as two.
    if( text.length() > Team.Config.sMessageTextLengthLimit )
    {
      final Container body = new ContainerImpl();
      body.putString( "error", "payload_too_large" );
      body.putString( "__debug_info", "The message is longer than " + Team.Config.sMessageTextLengthLimit + " characters" );
      return request.answer( 413, body );
    }

    // has() separates an absent replied_to from a present one, so only messages sent as replies
    // reach the permission check.
    final Optional<String> repliedTo = request.getBody().has( "replied_to" )
      ? Optional.of( request.getBody().getString( "replied_to" ) )
      : Optional.empty();
    if( repliedTo.hasValue() )
    {
      // getAccountById can return null; with no sender account the reply check is skipped rather
      // than refused.
      final Account sender = mProvisioning.getAccountById( request.getUserId() );
      if( sender != null && !mAccountConfig.canReplyToMessages( sender ) )
      {
        final Container body = new ContainerImpl();
        body.putString( "error", "not_allowed" );
        body.putString( "__debug_info", "messages cannot be replied to" );
        return request.answer( 403, body );
      }
    }

    final String destination;
    final TargetType targetType;
    Optional<RoomType> roomType = Optional.empty();
    if( isSingleConversation )
    {
      // Membership is checked again in the partial phase, so it holds even though the full phase
      // already ran it.
      final Optional<Answer> notMember = TeamUtils.checkUserInSingleConversation( conversationId, request );
      if( notMember.hasValue() )
      {
        return notMember.get();
      }
      destination = TeamUtils.getBuddy( request.getUserId(), conversationId );
      // The recipient's account must exist on lookup, otherwise the message is refused with 404
      // user_not_found before anything is stored.
      if( mProvisioning.getAccountById( destination ) == null )
      {
        final Container body = new ContainerImpl();
        body.putString( "error", "user_not_found" );
        body.putString( "__debug_info", "User " + destination + " was not found" );
        return request.answer( 404, body );
      }
      targetType = TargetType.Chat;
    }
    else
    {
      // roomType is kept outside the branch because the audit log and the notification below need
      // it; it stays empty for a one-to-one conversation, whose code path never reads it.
      roomType = mRoomStatements.getRoomType( conversationId );
      if( !roomType.hasValue() )
      {
        final Container body = new ContainerImpl();
        body.putString( "error", "not_found" );
        body.putString( "__debug_info", "Room " + conversationId + " was not found" );
        return request.answer( 404, body );
      }
      // A space holds channels, not messages of its own.
      if( roomType.get() == RoomType.Space )
      {
        final Container body = new ContainerImpl();
        body.putString( "error", "invalid_conversation_type" );
        body.putString( "__debug_info", "Messages cannot be sent to a space" );
        return request.answer( 400, body );
      }
      // Members are read from this server's room statements, which are on the room's server
      // because the full phase forwarded there.
      final Optional<Answer> notMember = TeamUtils.checkUserInGroup( mRoomStatements.getMembers( conversationId ), request );
      if( notMember.hasValue() )
      {
        return notMember.get();
      }
      destination = conversationId;
      targetType = roomType.get().toTargetType();
    }

    // One clock reading fills both time arguments of the message and the answer's date, so they
    // always agree.
    final long now = mClock.now();
    // The id is a fresh random UUID, so resending the same temporary_client_message_id stores a
    // second message.
    final ImMessage message = new ImMessage(
      UUID.randomUUID().toString(),
      now,
      now,
      EventType.Message,
      targetType,
      (short) 0,
      request.getUserId(),
      destination,
      false,
      repliedTo,
      Optional.empty(),
      text,
      "",
      ""
    );
    // The message is inserted before the event is built and the answer is sent.
    mImMessageStatements.insert( message );

    final Container event = new ContainerImpl();
    final Container convertedMessage = mMessageConverter.convertConversationMessage( conversationId, message );
    // The replied-to message is shown the way the history shows it: the message itself, or a stub
    // of type "not_found" when it cannot be read.
    if( repliedTo.hasValue() )
    {
      // The replied-to message is fetched as the sender, so one the sender cannot read becomes the
      // stub; the stub's date is the current time, not the original message's date.
      TeamUtils.retrieveMessage( repliedTo.get(), conversationId, request.getUserId(), request.getApiVersion(), mRequestRouter, mProvisioning )
        .getFirst().ifPresentOrElse(
          repliedMessage -> convertedMessage.putContainer( "replied_to", repliedMessage ),
          () -> {
            final Container stubRepliedMessage = new ContainerImpl();
            stubRepliedMessage.putString( "id", repliedTo.get() );
            stubRepliedMessage.putString( "type", "not_found" );
            stubRepliedMessage.putString( "conversation_id", conversationId );
            stubRepliedMessage.putLong( "date", mClock.now() );
            convertedMessage.putContainer( "replied_to", stubRepliedMessage );
          }
        );
    }
    event.putContainer( "message", convertedMessage );
    // The client's temporary id is echoed in both the event and the answer, so a client can match
    // the stored message to its pending one.
    if( request.getBody().has( "temporary_client_message_id" ) )
    {
      event.putString( "temporary_client_message_id", request.getBody().getString( "temporary_client_message_id" ) );
    }

    // The audit entry and the notification both depend on the conversation kind: one-to-one events
    // go to the two members, room events go to members by room type.
    if( isSingleConversation )
    {
      mAuditLogger.log( message, conversationId );
      mEventHandler.notifyMembersSingleChatEvent( request.getUserId(), conversationId, "new_message", event, 1, 18 );
    }
    else
    {
      mAuditLogger.log( message, conversationId, roomType.get() );
      mEventHandler.notifyMembersEvent( request.getUserId(), conversationId, roomType.get(), "new_message", event, 1, 18 );
    }

    // The answer carries the generated message id and the date used when the message was stored.
    final Container answer = new ContainerImpl();
    answer.putString( "message_id", message.getId() );
    answer.putString( "conversation_id", conversationId );
    answer.putLong( "date", now );
    if( request.getBody().has( "temporary_client_message_id" ) )
    {
      answer.putString( "temporary_client_message_id", request.getBody().getString( "temporary_client_message_id" ) );
    }
    return request.answer( 200, answer );
  }
}
