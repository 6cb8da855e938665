/*
 * Declares no members of its own; it merges the interceptor-factory contract with a
 * ZxEventInterpreter whose results are EventInterceptor instances.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.events.EventInterceptorFactory;
import com.jalretia.modules.chat.server.events.ZxEventInterpreter;
import com.jalretia.modules.chat.server.interceptors.EventInterceptor;

public interface ZxEventInterceptorFactory extends EventInterceptorFactory, ZxEventInterpreter<EventInterceptor>
{
}
