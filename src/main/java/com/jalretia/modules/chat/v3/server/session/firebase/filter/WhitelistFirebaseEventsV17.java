/*
 * Keeps unmuted events in two ways: five listed top-level types pass unless isSelfEvent is true,
 * and new_message passes when its inner message type is one of four listed.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

import java.util.Arrays;
import java.util.Collection;

public class WhitelistFirebaseEventsV17 implements EventFilter
{

  /**
   * Top-level types that skip the inner message type check but are subject to the self-event
   * check.
   */
  final Collection<String> whiteListEvents = Arrays.asList( "new_meeting",
                                                            "meeting_closed",
                                                            "deleted_message",
                                                            "edited_message",
                                                            "user_joined_room" );

  final Collection<String> whiteListMessageEvents = Arrays.asList(
    "text",
    "file_share",
    "meeting_started",
    "meeting_ended"
  );

  @Override
  public Optional<ChatEvent> filter( final ChatEvent event )
  {
    if( !event.isMuted() )
    {
      final String eventType = event.getBody().getString( "type" );
      if( whiteListEvents.contains( eventType ) )
      {
        // Self events are dropped only for these top-level types; new_message events below never
        // consult isSelfEvent.
        if( event.isSelfEvent() )
        {
          return Optional.empty();
        }
        return Optional.of( event );
      }
      else if( "new_message".equals( eventType )
               && whiteListMessageEvents.contains( event.getBody()
                                             .getContainer( "message" )
                                             .getString( "type" ) ) )
      {
        return Optional.of( event );
      }
    }
    // Muted events and unlisted types both end here.
    return Optional.empty();
  }
}
