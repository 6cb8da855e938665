/*
 * Combines filters so an event is filtered when at least one of them filters it.
 */
package com.jalretia.modules.chat.server.session;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.filters.EventFilter;

import java.util.Arrays;
import java.util.List;

/**
 * Filters an event when any of its filters does.
 */
public class EventFilterAggregator implements EventFilter
{
  private final List<EventFilter> mFilters;

  public EventFilterAggregator(EventFilter... filters)
  {
    // Arrays.asList wraps the given array without copying, keeping the argument order.
    mFilters = Arrays.asList(filters);
  }

  @Override
  public boolean isFiltered(Event event, SpecificAddress target, Session session) throws ChatException
  {
    // Filters are asked in order and the first true ends the loop; with no filters nothing is
    // filtered. A ChatException from any filter propagates.
    for( EventFilter filter : mFilters )
    {
      if( filter.isFiltered(event, target, session) )
      {
        return true;
      }
    }
    return false;
  }
}
