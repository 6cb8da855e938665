package com.jalretia.modules.chat.server.soap;

import com.jalretia.modules.chat.server.events.EventIQQuery;

/**
 * SOAP clients don't speak XMPP: the XMPP queries a server answers are not for them.
 */
public class SoapFilterImpl
{
  public boolean interpret(EventIQQuery eventIQQuery)
  {
    return true;
  }
}
