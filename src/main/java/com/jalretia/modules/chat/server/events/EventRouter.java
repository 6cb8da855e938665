/*
 * Keeps a priority-ordered list of destination providers. Each delivery walks every provider, and
 * every destination each one returns for the address, so one event may reach several destinations.
 * A RuntimeException from one destination is logged, and delivery goes on to the rest.
 */
package com.jalretia.modules.chat.server.events;

import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ChatLog;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.chat.server.address.SpecificAddress;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands an event for an address to every destination the plugged providers know for it, the
 * providers of higher priority first.
 */
@Singleton
public class EventRouter
{
  protected final List<EventDestinationProvider> mEventDestinationProviderList = new CopyOnWriteArrayList<>();

  /**
   * synchronized keeps the add and the sort together, so two concurrent plugs cannot leave the
   * list unsorted. deliverEvent takes no lock and iterates a snapshot.
   */
  public synchronized void plugDestinationProvider(EventDestinationProvider provider)
  {
    mEventDestinationProviderList.add(provider);
    // Sorts ascending by getPriority value. For example, providers with priorities 5 and 1 are
    // walked in the order 1, then 5.
    mEventDestinationProviderList.sort(Comparator.comparing(EventDestinationProvider::getPriority));
  }

  public synchronized void unplugDestinationProvider(EventDestinationProvider provider)
  {
    mEventDestinationProviderList.remove(provider);
  }

  public void deliverEvent(SpecificAddress targetAddress, Event event)
  {
    for( EventDestinationProvider provider : mEventDestinationProviderList )
    {
      // Every destination is handed the event. An address with no destinations is silently
      // skipped.
      for( EventDestination destination : provider.getDestinations(targetAddress) )
      {
        try
        {
          destination.deliverEvent(event, targetAddress);
        }
        catch( RuntimeException e )
        {
          ChatLog.log.warn("Unable to deliver " + event + " to " + targetAddress + ": " + ZEUtils.exceptionToString(e));
        }
      }
    }
  }
}
