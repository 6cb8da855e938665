package com.jalretia.modules.chat.server.filters;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.session.Session;

/**
 * Keeps events from a session's client.
 */
public interface EventFilter
{
  /**
   * Returns true when the event must not reach the session.
   */
  boolean isFiltered(Event event, SpecificAddress target, Session session) throws ChatException;
}
