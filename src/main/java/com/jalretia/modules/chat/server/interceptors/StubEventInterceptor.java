/*
 * Interceptor that never consumes an event; ZxStubEventInterceptorFactory returns it for every
 * event type.
 */
package com.jalretia.modules.chat.server.interceptors;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventManager;

/**
 * Lets every event through.
 */
public class StubEventInterceptor implements EventInterceptor
{
  /**
   * One instance is enough because the class keeps no state.
   */
  public static final StubEventInterceptor sInstance = new StubEventInterceptor();

  @Override
  public boolean intercept(EventManager eventManager, SpecificAddress target)
  {
    return false;
  }
}
