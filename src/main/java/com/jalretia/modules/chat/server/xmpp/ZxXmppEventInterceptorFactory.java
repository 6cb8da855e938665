/*
 * Builds event interceptors by extending the stub interceptor factory and overriding interpret for
 * EventMessage. That override hands the message to the wrapped XmppEventInterceptorFactoryImpl and
 * returns its interceptor unchanged.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.events.ZxStubEventInterceptorFactory;
import com.jalretia.modules.chat.server.interceptors.EventInterceptor;
import com.jalretia.modules.chat.server.xmpp.netty.StanzaProcessor;

public class ZxXmppEventInterceptorFactory extends ZxStubEventInterceptorFactory implements XmppEventInterceptorFactory {

  private final StanzaProcessor.XmppConnectionHandler mConnectionHandler;
  private final XmppEventInterceptorFactoryImpl mXmppEventInterceptorFactory;

  public ZxXmppEventInterceptorFactory(
      StanzaProcessor.XmppConnectionHandler connectionHandler,
      XmppEventInterceptorFactoryImpl xmppEventInterceptorFactory)
  {
    mConnectionHandler = connectionHandler;
    mXmppEventInterceptorFactory = xmppEventInterceptorFactory;
  }

  /**
   * Adds no logic of its own; the result, including null or any exception, comes straight from the
   * wrapped factory.
   */
  @Override
  public EventInterceptor interpret(EventMessage eventMessage) {
    return mXmppEventInterceptorFactory.interpret(eventMessage);
  }
}
