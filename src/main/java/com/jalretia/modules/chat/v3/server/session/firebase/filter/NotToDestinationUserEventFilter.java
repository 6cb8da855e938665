/*
 * Keeps an event only when the "from" field of its message container differs from the event's
 * destination user, so messages sent by that user are dropped.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

public class NotToDestinationUserEventFilter implements EventFilter
{
  @Override public Optional<ChatEvent> filter( final ChatEvent event )
  {
    if( !event.getBody().getContainer( "message" ).getString( "from" ).equals( event.getDestinationUser() ) )
    {
      return Optional.of( event );
    }
    return Optional.empty();
  }
}
