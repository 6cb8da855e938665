/*
 * Filters one chat event: returns it to keep it, or empty to drop it.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

public interface EventFilter
{
  Optional<ChatEvent> filter( final ChatEvent event );
}
