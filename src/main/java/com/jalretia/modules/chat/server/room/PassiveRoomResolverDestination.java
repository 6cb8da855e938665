/*
 * Maps room addresses to the server that holds them, answering from the local RoomAccessor first
 * and otherwise from a table filled by watching discovery results routed through this server. Once
 * start plugs it into the EventRouter it is offered routed events at the lowest priority, records
 * any matching discovery results, and always reports the event as not taken.
 */
package com.jalretia.modules.chat.server.room;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Optional;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.Priority;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventDestination;
import com.jalretia.modules.chat.server.events.EventDestinationProvider;
import com.jalretia.modules.chat.server.events.EventDiscovery;
import com.jalretia.modules.chat.server.events.EventInterpreterAdapter;
import com.jalretia.modules.chat.server.events.EventRouter;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Provisioning;

/**
 * Knows which server holds a room: this one for its own rooms, another for the rooms its
 * discovery answers list, which it learns passively as they reach this server.
 */
@Singleton
public class PassiveRoomResolverDestination implements EventDestination, EventDestinationProvider, Service
{
  private final EventRouter          mEventRouter;
  private final RoomAccessor         mRoomAccessor;
  private final Provisioning         mProvisioning;
  /**
   * Keyed by the room's address without resource and valued by the discovery sender's string form;
   * a ConcurrentHashMap, so updates from deliverEvent and reads from resolveServer need no lock.
   */
  private final Map<SpecificAddress, String> mRemoteRooms;

  @Inject
  public PassiveRoomResolverDestination(EventRouter eventRouter, RoomAccessor roomAccessor, Provisioning provisioning)
  {
    mEventRouter = eventRouter;
    mRoomAccessor = roomAccessor;
    mProvisioning = provisioning;
    mRemoteRooms = new ConcurrentHashMap<>();
  }

  /**
   * Local rooms win over the table; a room that is neither local nor learned yields an empty
   * Optional.
   */
  public Optional<String> resolveServer(SpecificAddress room)
  {
    if( mRoomAccessor.hasRoom(room.withoutResource()) )
    {
      return Optional.of(mProvisioning.getLocalServer().getName());
    }
    return Optional.ofNullable(mRemoteRooms.get(room.withoutResource()));
  }

  @Override
  public boolean deliverEvent(Event event, SpecificAddress targetAddress)
  {
    try
    {
      // The adapter answers false for every kind of event except discovery.
      return event.interpret(new EventInterpreterAdapter<Boolean>(false)
      {
        @Override
        public Boolean interpret(EventDiscovery discovery)
        {
          // Only results of an items query whose sender has an empty domain are recorded; other
          // discovery events pass untouched.
          if( !discovery.isResult() || discovery.getDiscoveryQuery() != EventDiscovery.DiscoveryQuery.items
            || !discovery.getSender().getDomain().isEmpty() )
          {
            return false;
          }
          for( EventDiscovery.Result result : discovery.getResults() )
          {
            // A later answer listing the same room replaces the server recorded for it.
            mRemoteRooms.put(result.getAddress().withoutResource(), discovery.getSender().toString());
          }
          // The event is only observed: false is returned even after recording.
          return false;
        }
      });
    }
    catch( ChatException e )
    {
      return false;
    }
  }

  @Override
  public Collection<? extends EventDestination> getDestinations(SpecificAddress address)
  {
    // Returns itself for every address, so the router gets it as a destination whatever the
    // event's target.
    return Collections.singleton(this);
  }

  @Override
  public Priority getPriority()
  {
    return Priority.LOWEST_PRIORITY;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mEventRouter.plugDestinationProvider(this);
  }

  @Override
  public void stop()
  {
    mEventRouter.unplugDestinationProvider(this);
  }
}
