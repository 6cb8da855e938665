/*
 * Decides whether an event is filtered out by letting the event interpret itself against the
 * injected Jingle events filter and returning that boolean.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.google.inject.Inject;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import org.openzal.zal.lib.Filter;

public class ZxXmppFilterOut implements XmppFilterOut {

  private final JingleEventsInterpreterFilter mJingleEventsFilter;

  @Inject
  public ZxXmppFilterOut(JingleEventsInterpreterFilter jingleEventsFilter) {
    mJingleEventsFilter = jingleEventsFilter;
  }

  @Override
  public boolean filterOut(Event itemInfo) {
    // ChatException is checked, so it is wrapped in a RuntimeException to fit the filterOut
    // signature; callers see an unchecked failure.
    try {
      return itemInfo.interpret(mJingleEventsFilter);
    } catch (ChatException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void setChildFilter(Filter<Event> filter) {

  }
}
