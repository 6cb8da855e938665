/*
 * Keeps an event only when its body's type field is exactly "new_meeting", returning it unchanged;
 * every other type yields empty.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

public class NewMeetingEventFilter implements EventFilter
{
  @Override public Optional<ChatEvent> filter( final ChatEvent event )
  {
    if( "new_meeting".equals( event.getBody().getString( "type" ) ) )
    {
      return Optional.of( event );
    }
    return Optional.empty();
  }
}
