package com.jalretia.modules.chat.server.session;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;

/**
 * A client is not told of what its own user sends to the user as a whole, such as the user's own
 * presence; what another client of the user sends to this client, by its resource, does reach it.
 */
public class CommonSessionEventFilterImpl implements CommonSessionEventFilter
{
  @Override
  public boolean isFiltered(Event event, SpecificAddress target, Session session)
  {
    return event.getSender().withoutResource().equals(session.getMainAddress())
      && target.equals(session.getMainAddress());
  }
}
