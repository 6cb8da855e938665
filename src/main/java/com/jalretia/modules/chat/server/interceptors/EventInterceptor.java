package com.jalretia.modules.chat.server.interceptors;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventManager;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * Takes an event before it reaches its destinations, as a room does with what is sent to it.
 */
public interface EventInterceptor
{
  /**
   * Returns true when the event was handled here and goes no further.
   */
  boolean intercept(EventManager eventManager, SpecificAddress target) throws ChatException;
}
