/*
 * Turns a partial request into one SharedFile message. It derives the destination and target type
 * from the conversation id, checks that the sender belongs to the conversation, and stores the
 * message with the file details as JSON extra info. It then logs the message for audit, notifies
 * the members and answers with the message id and date. One-to-one conversations and rooms take
 * separate paths for the membership check, the audit call and the notification.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.utils.AuditLogger;

import java.sql.SQLException;

import org.openzal.zal.lib.Clock;

/**
 * Stores the message of a file shared in a conversation. The file itself was already saved in the
 * sender's drive by sendFile, which sends this partial request to the server holding the
 * conversation's messages.
 *
 * { "conversation_id", "message_id", "file_name", "file_size", "content_type", "description",
 *   ?"replied_to", "temporary_client_message_id" }
 */
public class AddFileShareApi implements Api
{
  private final RoomStatements      mRoomStatements;
  private final ImMessageStatements mImMessageStatements;
  private final MessageConverter    mMessageConverter;
  private final EventHandler        mEventHandler;
  private final AuditLogger         mAuditLogger;
  private final Clock               mClock;

  @Inject
  public AddFileShareApi(
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    MessageConverter messageConverter,
    EventHandler eventHandler,
    AuditLogger auditLogger,
    Clock clock
  )
  {
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mMessageConverter = messageConverter;
    mEventHandler = eventHandler;
    mAuditLogger = auditLogger;
    mClock = clock;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // A full request is not answered with an error; it throws.
    if( !request.isPartial() )
    {
      throw new UnsupportedOperationException();
    }

    final Container body = request.getBody();
    final String conversationId = body.getString( "conversation_id" );
    final boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );

    final String destination;
    final TargetType targetType;
    Optional<RoomType> roomType = Optional.empty();
    // In a one-to-one conversation the message goes to the other participant, derived from the
    // sender and the conversation id; in a room it goes to the room itself.
    if( isSingleConversation )
    {
      final Optional<Answer> notMember = TeamUtils.checkUserInSingleConversation( conversationId, request );
      if( notMember.hasValue() )
      {
        return notMember.get();
      }
      destination = TeamUtils.getBuddy( request.getUserId(), conversationId );
      targetType = TargetType.Chat;
    }
    else
    {
      // roomType is filled only on this branch, and the room-only audit and notification calls
      // below rely on it.
      roomType = mRoomStatements.getRoomType( conversationId );
      if( !roomType.hasValue() )
      {
        // The 404 body holds an error code and a debug text naming the room.
        final Container error = new ContainerImpl();
        error.putString( "error", "not_found" );
        error.putString( "__debug_info", "Room " + conversationId + " was not found" );
        return request.answer( 404, error );
      }
      final Optional<Answer> notMember = TeamUtils.checkUserInGroup( mRoomStatements.getMembers( conversationId ), request );
      if( notMember.hasValue() )
      {
        return notMember.get();
      }
      destination = conversationId;
      // The message's target type is derived from the room type.
      targetType = roomType.get().toTargetType();
    }

    final Container extraInfo = new ContainerImpl();
    extraInfo.putString( "file_name", body.getString( "file_name" ) );
    extraInfo.putLong( "file_size", body.getLong( "file_size" ) );
    extraInfo.putString( "content_type", body.getString( "content_type" ) );
    // The readers of the message (attachment info, download, preview) take an absent storage as
    // briefcase.
    extraInfo.putString( "share_file_storage", "drive" );

    // One clock read supplies both message timestamps and the date in the answer, so all three are
    // equal.
    final long now = mClock.now();
    final ImMessage message = new ImMessage(
      body.getString( "message_id" ),
      now,
      now,
      EventType.SharedFile,
      targetType,
      (short) 0,
      request.getUserId(),
      destination,
      false,
      body.has( "replied_to" ) ? Optional.of( body.getString( "replied_to" ) ) : Optional.empty(),
      Optional.empty(),
      body.optString( "description", "" ),
      "",
      extraInfo.toJsonString()
    );
    // The message is stored before any audit or notification, so a failing insert throws before
    // members hear of it.
    mImMessageStatements.insert( message );

    final Container event = new ContainerImpl();
    event.putContainer( "message", mMessageConverter.convertConversationMessage( conversationId, message ) );
    // The client's temporary id is echoed unchanged in both the event and the answer, and is an
    // empty string when absent.
    event.putString( "temporary_client_message_id", body.optString( "temporary_client_message_id", "" ) );
    if( isSingleConversation )
    {
      // The one-to-one audit and notification calls take no room type; the room variants below
      // need the type read earlier.
      mAuditLogger.log( message, conversationId );
      mEventHandler.notifyMembersSingleChatEvent( request.getUserId(), conversationId, "new_message", event, 3, 18 );
    }
    else
    {
      mAuditLogger.log( message, conversationId, roomType.get() );
      mEventHandler.notifyMembersEvent( request.getUserId(), conversationId, roomType.get(), "new_message", event, 3, 18 );
    }

    final Container answer = new ContainerImpl();
    answer.putString( "message_id", message.getId() );
    answer.putString( "conversation_id", conversationId );
    answer.putLong( "date", now );
    answer.putString( "temporary_client_message_id", body.optString( "temporary_client_message_id", "" ) );
    // The message id in the answer is the one taken from the request body; none is generated here.
    return request.answer( 200, answer );
  }
}
