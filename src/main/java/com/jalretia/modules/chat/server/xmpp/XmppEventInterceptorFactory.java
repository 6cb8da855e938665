package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.events.EventInterceptorFactory;

/**
 * The interceptors of the events an XMPP connection sends.
 */
public interface XmppEventInterceptorFactory extends EventInterceptorFactory
{
}
