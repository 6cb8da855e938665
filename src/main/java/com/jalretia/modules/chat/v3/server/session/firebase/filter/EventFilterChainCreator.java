/*
 * Builds an ordered list of filters, each tagged mandatory or optional, through chained calls,
 * then runs them all against a single event in execute.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

import java.util.ArrayList;

import org.openzal.zal.Pair;

public class EventFilterChainCreator
{
  private enum Condition
  {
    MANDATORY,
    OPTIONAL
  }

  /**
   * Filters in the order they were added; execute walks them in exactly this order.
   */
  private final ArrayList<Pair<EventFilter, Condition>> mFilters;

  public EventFilterChainCreator()
  {
    mFilters = new ArrayList<>();
  }

  public EventFilterChainCreator mandatory( final EventFilter filter )
  {
    mFilters.add( new Pair( filter, Condition.MANDATORY ) );
    return this;
  }

  public EventFilterChainCreator optional( final EventFilter filter )
  {
    mFilters.add( new Pair( filter, Condition.OPTIONAL ) );
    return this;
  }

  /**
   * Each filter sees the original event, not the previous filter's output; the result is the
   * latest non-empty one, or empty if no filter kept it.
   */
  public Optional<ChatEvent> execute( final ChatEvent event )
  {
    Optional<ChatEvent> currentEvent = Optional.empty();

    for( Pair<EventFilter, Condition> filter : mFilters )
    {
      final Optional<ChatEvent> justFiltered = filter.getFirst().filter( event );

      switch( filter.getSecond() )
      {
        case MANDATORY:
          if( justFiltered.hasValue() )
          {
            currentEvent = justFiltered;
          }
          else
          {
            // One rejecting mandatory filter ends the chain at once, so later filters never run
            // and earlier results are discarded.
            return Optional.empty();
          }
          break;
        case OPTIONAL:
          if( justFiltered.hasValue() )
          {
            currentEvent = justFiltered;
          }
          break;
      }
    }
    return currentEvent;
  }
}
