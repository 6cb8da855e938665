package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.events.EventIQQuery;

/**
 * XMPP clients get the answers to their queries.
 */
public class XmppFilterImpl
{
  public boolean interpret(EventIQQuery eventIQQuery)
  {
    return false;
  }
}
