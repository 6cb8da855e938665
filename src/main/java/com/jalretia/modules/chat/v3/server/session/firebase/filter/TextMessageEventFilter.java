/*
 * Keeps an event only when its nested message container's type is "text"; the top-level body type
 * is not checked here.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

public class TextMessageEventFilter implements EventFilter
{
  @Override public Optional<ChatEvent> filter( final ChatEvent event )
  {
    if( "text".equals( event.getBody().getContainer( "message" ).getString( "type" ) ) )
    {
      return Optional.of( event );
    }
    return Optional.empty();
  }
}
