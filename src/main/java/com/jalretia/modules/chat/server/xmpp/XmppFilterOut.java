package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.events.Event;

import org.openzal.zal.lib.Filter;

/**
 * Keeps events from being written to an XMPP client.
 */
public interface XmppFilterOut extends Filter<Event>
{
  boolean filterOut(Event event);

  void setChildFilter(Filter<Event> filter);
}
