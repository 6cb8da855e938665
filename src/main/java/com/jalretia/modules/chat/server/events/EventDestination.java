package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.address.SpecificAddress;

/**
 * Something events can be delivered to, such as a client session.
 */
public interface EventDestination
{
  /**
   * Returns whether the event was taken.
   */
  boolean deliverEvent(Event event, SpecificAddress targetAddress);
}
