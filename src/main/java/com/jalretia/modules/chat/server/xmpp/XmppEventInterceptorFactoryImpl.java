package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.interceptors.EventInterceptor;

/**
 * A message without text, as a client sends to tell only its chat state, has nothing to deliver
 * and goes no further.
 */
public class XmppEventInterceptorFactoryImpl
{
  public EventInterceptor interpret(EventMessage eventMessage)
  {
    return (eventManager, target) -> eventMessage.getMessage().isEmpty();
  }
}
