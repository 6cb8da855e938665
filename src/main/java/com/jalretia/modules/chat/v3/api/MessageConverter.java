/*
 * Converts a stored ImMessage into the Container shape sent to clients, using the caller-supplied
 * conversation id. Every result gets id, conversation_id and date. A single switch on the event
 * type then adds a type tag and that type's fields, parsing the message's extra-info JSON where
 * the data lives there. The member events share putMember, which pulls out a member id and falls
 * back when it cannot.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.chat.v3.server.ImMessage;

public class MessageConverter
{
  public MessageConverter()
  {
  }

  public Container convertConversationMessage( String originId, ImMessage imMessage )
  {
    Container message = new ContainerImpl();

    message.putString( "id", imMessage.getId() );
    message.putString( "conversation_id", originId );
    message.putLong( "date", imMessage.getSentTimestamp() );

    switch( imMessage.getEventType() )
    {
      case Message:
      {
        // A deleted message shows only its sender and the deleted_message type; the edited,
        // forwarded and text keys are skipped.
        if( imMessage.isDeleted() )
        {
          message.putString( "from", imMessage.getSender() );
          message.putString( "type", "deleted_message" );
          break;
        }

        // The edited key appears only when the edit time differs from the send time: sent 1000 and
        // edited 1000 gives no key, while edited 1500 gives edited 1500.
        if ( imMessage.getSentTimestamp() != imMessage.getEditTimestamp() )
        {
          message.putLong( "edited", imMessage.getEditTimestamp() );
        }

        if ( imMessage.getForwardedFrom().hasValue() )
        {
          message.putString( "forwarded_from", imMessage.getForwardedFrom().get() );
        }

        message.putString( "from", imMessage.getSender() );
        message.putString( "type", "text" );
        message.putString( "text", imMessage.getText() );
        break;
      }
      case SharedFile:
      {
        // File shares follow the same deleted, edited and forwarded rules as text messages.
        if( imMessage.isDeleted() )
        {
          message.putString( "from", imMessage.getSender() );
          message.putString( "type", "deleted_message" );
          break;
        }

        if ( imMessage.getSentTimestamp() != imMessage.getEditTimestamp() )
        {
          message.putLong( "edited", imMessage.getEditTimestamp() );
        }

        if ( imMessage.getForwardedFrom().hasValue() )
        {
          message.putString( "forwarded_from", imMessage.getForwardedFrom().get() );
        }

        message.putString( "from", imMessage.getSender() );
        message.putString( "type", "file_share" );

        // If a JSONException is raised at any step, the keys already put stay and the rest are
        // skipped, including description. The message still carries from and the file_share type.
        try
        {
          final Container info = ZEUtils.buildContainer( imMessage.getTypeExtrainfo() );
          message.putString( "text", info.getString( "file_name" ));
          message.putString( "content_type", info.getString( "content_type" ));
          message.putLong( "size", info.getLong( "file_size" ));

          // The file name fills the text key, so the message text is added as description only
          // when it is non-empty.
          if( !imMessage.getText().isEmpty() )
          {
            message.putString( "description", imMessage.getText() );
          }
        }
        catch( JSONException ex )
        {
        }
        break;
      }
      case ConversationCreated:
        // The from key is set only when the sender differs from originId. An empty extra-info
        // string leaves an empty container, so optString falls back to the sender. Example: sender
        // u1, originId c1 and no extra info give from u1.
        if( !imMessage.getSender().equals( originId ) )
        {
          try
          {
            Container info = new ContainerImpl();
            if( !"".equals( imMessage.getTypeExtrainfo() ) )
            {
              info = ZEUtils.buildContainer( imMessage.getTypeExtrainfo() );
            }

            message.putString( "from", info.optString( "conversation_creator", imMessage.getSender() ) );
          } catch( JSONException ignored ) { }
        }
        message.putString( "type", "conversation_created" );
        break;
      case MeetingStarted:
        message.putString( "type", "meeting_started" );
        // If parsing fails, meeting_started is sent without a meeting_id.
        try
        {
          Container info = ZEUtils.buildContainer( imMessage.getTypeExtrainfo() );
          message.putString( "meeting_id", info.getString( "meeting_id" ) );
        }
        catch ( JSONException ignored )
        {
        }
        break;
      case MeetingEnded:
        message.putString( "type", "meeting_ended" );
        // Keys are put in order, so a JSONException partway through keeps the earlier keys and
        // drops the later ones.
        try
        {
          Container info = ZEUtils.buildContainer( imMessage.getTypeExtrainfo() );
          message.putString( "meeting_id", info.getString( "meeting_id" ) );
          message.putListString( "participants", info.getListString( "participants" ) );
          message.putLong( "duration", info.getLong( "duration" ) );
        }
        catch ( JSONException ignored )
        {
        }
        break;
      case ConversationNameChanged:
        message.putString( "from", imMessage.getSender() );
        message.putString( "type", "conversation_name_changed" );
        message.putString( "name", imMessage.getText() );
        break;
      case ConversationTopicChanged:
        message.putString( "from", imMessage.getSender() );
        message.putString( "type", "conversation_topic_changed" );
        message.putString( "topic", imMessage.getText() );
        break;
      case ConversationPictureChanged:
        message.putString( "from", imMessage.getSender() );
        message.putString( "type", "conversation_picture_changed" );
        break;
      case ConversationMemberLeft:
        message.putString( "type", "conversation_member_left" );
        putMember( imMessage, message );
        break;
      case ConversationMemberKicked:
        message.putString( "kicked_by", imMessage.getSender() );
        message.putString( "type", "conversation_member_kicked" );
        putMember( imMessage, message );
        break;
      case ConversationMemberJoined:
        final String member;
        message.putString( "type", "conversation_member_joined" );
        putMember( imMessage, message );
        // The member id is read back after putMember, so the unknown fallback is compared too.
        // Sender u1 with member u2 or unknown adds invited_by u1, while a self-join adds nothing.
        member = message.getString( "member_id" );
        if ( !imMessage.getSender().equals( member ) )
        {
          message.putString( "invited_by", imMessage.getSender() );
        }
        break;
      case ConversationDeleted:
      {
        message.putString( "from", imMessage.getSender() );
        message.putString( "type", "conversation_deleted" );
        break;
      }
      default:
        // Any event type not listed above throws RuntimeException, so callers may pass only the
        // handled types.
        throw new RuntimeException();
    }

    return message;
  }

  /**
   * Parses the extra info straight into a JSONObject and catches every Exception, so any failure
   * while parsing or reading id leaves member_id as unknown.
   */
  private void putMember( ImMessage imMessage, Container message )
  {
    String id = "unknown";
    try
    {
      JSONObject info = JSONObject.fromString( imMessage.getTypeExtrainfo() );
      id = info.getString( "id" );
    } catch ( Exception ignored ) { }
    message.putString( "member_id", id );
  }
}
