package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Priority;
import com.jalretia.modules.chat.server.address.SpecificAddress;

import java.util.Collection;

/**
 * Knows the destinations of some addresses; the event router asks every provider, by priority.
 */
public interface EventDestinationProvider
{
  Collection<? extends EventDestination> getDestinations(SpecificAddress address);

  Priority getPriority();
}
