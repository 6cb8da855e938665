/*
 * Adapts an injected FilterPassAll of events to the XmppFilterOut interface: filterOut and
 * setChildFilter both delegate straight to it. Whatever child filter is set later therefore
 * decides which events are dropped.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.google.inject.Inject;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.modules.chat.server.events.Event;

import org.openzal.zal.lib.Filter;

public class XmppFilterOutImpl implements XmppFilterOut
{

  private final FilterPassAll<Event> mFilterPassAll;

  @Inject
  public XmppFilterOutImpl(FilterPassAll<Event> filterPassAll) {
    mFilterPassAll = filterPassAll;
  }

  @Override
  public boolean filterOut(Event itemInfo) {
    return mFilterPassAll.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<Event> filter) {
    mFilterPassAll.setChildFilter(filter);
  }
}
