/*
 * Dispatches each event once per address in its target. An address for any server becomes this
 * server's hostname. The registered interceptor factories then get a chance to take the event, and
 * it goes to EventRouter.deliverEvent only if none does. Interceptors receive the manager itself,
 * so they can dispatch further events. A ChatException for one address is logged, and the loop
 * goes on with the next address.
 */
package com.jalretia.modules.chat.server.events;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ChatLog;
import com.jalretia.modules.chat.server.address.AnyServerAddress;
import com.jalretia.modules.chat.server.address.ChatAddress;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openzal.zal.Provisioning;

/**
 * Sends events to the addresses of their target. On its way an event meets the interceptors, such
 * as the rooms, which may take it; otherwise the event router hands it to its destinations. An
 * event for every server reaches this server's own address.
 */
@Singleton
public class EventManager
{
  private final EventRouter                   mEventRouter;
  private final Provisioning                  mProvisioning;
  private final List<EventInterceptorFactory> mInterceptorFactories;

  @Inject
  public EventManager(EventRouter eventRouter, Provisioning provisioning)
  {
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
    // CopyOnWriteArrayList lets factories be registered or removed during a dispatch. A running
    // loop keeps seeing the list as it was when the loop began.
    mInterceptorFactories = new CopyOnWriteArrayList<>();
  }

  public void registerInterceptorFactory(EventInterceptorFactory factory)
  {
    mInterceptorFactories.add(factory);
  }

  public void unregisterInterceptorFactory(EventInterceptorFactory factory)
  {
    mInterceptorFactories.remove(factory);
  }

  public void dispatchUnfilteredEvents(List<Event> events)
  {
    for( Event event : events )
    {
      dispatchUnfilteredEvent(event);
    }
  }

  public void dispatchUnfilteredEvent(Event event)
  {
    for( ChatAddress address : event.getTarget().getAddresses() )
    {
      // Target addresses must be AnyServerAddress or SpecificAddress, because the cast admits no
      // other kind. The local server is looked up for each address, so a target listing
      // AnyServerAddress twice reaches this server twice.
      SpecificAddress target = address instanceof AnyServerAddress
        ? new SpecificAddress(mProvisioning.getLocalServer().getServerHostname())
        : (SpecificAddress) address;
      try
      {
        // Interception is checked for each address separately, so an interceptor may take the
        // event for one address while it is delivered to the others.
        if( !intercepted(event, target) )
        {
          mEventRouter.deliverEvent(target, event);
        }
      }
      catch( ChatException e )
      {
        ChatLog.log.warn("Unable to dispatch " + event + " to " + target + ": " + ZEUtils.exceptionToString(e));
      }
    }
  }

  private boolean intercepted(Event event, SpecificAddress target) throws ChatException
  {
    for( EventInterceptorFactory factory : mInterceptorFactories )
    {
      // Factories are asked in registration order. The first interceptor whose intercept returns
      // true stops the search, so later factories never see that event for that target.
      if( event.interpret(factory).intercept(this, target) )
      {
        return true;
      }
    }
    return false;
  }
}
