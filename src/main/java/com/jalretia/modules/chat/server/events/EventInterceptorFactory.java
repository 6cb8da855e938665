package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.interceptors.EventInterceptor;

/**
 * Gives the interceptor an event meets on its way.
 */
public interface EventInterceptorFactory extends EventInterpreter<EventInterceptor>
{
}
