/*
 * Keeps events of two listed top-level types, or new_message events whose inner message type is
 * among ten listed ones; muted state is never consulted.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

import java.util.Arrays;
import java.util.Collection;

public class WhitelistFirebaseEventsV6 implements EventFilter
{

  /**
   * Top-level types accepted without looking at the message container.
   */
  final Collection<String> whiteListEvents = Arrays.asList( "new_meeting",
                                                            "meeting_closed" );

  /**
   * Inner message types accepted for new_message events; e.g. new_message with inner "file_share"
   * passes, while deleted_message is rejected whatever it contains.
   */
  final Collection<String> whiteListMessageEvents = Arrays.asList(
    "text",
    "file_share",
    "conversation_member_joined",
    "conversation_member_kicked",
    "conversation_member_left",
    "conversation_topic_changed",
    "conversation_name_changed",
    "conversation_picture_changed",
    "meeting_started",
    "meeting_ended"
  );

  @Override
  public Optional<ChatEvent> filter( final ChatEvent event )
  {
    if( whiteListEvents.contains( event.getBody().getString( "type" ) ) )
    {
      return Optional.of( event );
    }
    else if( "new_message".equals( event.getBody().getString( "type" ) )
             && whiteListMessageEvents.contains( event.getBody()
                                                     .getContainer( "message" )
                                                     .getString( "type" ) ) )
    {
      return Optional.of( event );
    }
    return Optional.empty();
  }
}
