/*
 * An event destination that answers item-discovery queries sent to the local server with the rooms
 * related to the asker, and that pushes the same kind of reply to every subscribed address when
 * boot completes. start plugs it into the event router and stop unplugs it. For any address it
 * offers itself as the only destination, at highest priority. deliverEvent rejects targets that
 * have a domain part or whose text differs from the local server's service hostname, then
 * dispatches on event type through an interpreter adapter. sendRelatedRoomDiscoResults builds each
 * reply and hands it to the event manager as an unfiltered discovery result.
 */
package com.jalretia.modules.chat.server.room;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ChatLog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.Priority;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventBootCompleted;
import com.jalretia.modules.chat.server.events.EventDestination;
import com.jalretia.modules.chat.server.events.EventDestinationProvider;
import com.jalretia.modules.chat.server.events.EventDiscovery;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventInterpreterAdapter;
import com.jalretia.modules.chat.server.events.EventManager;
import com.jalretia.modules.chat.server.events.EventRouter;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.Provisioning;

public class DiscoRoomReplyDestination implements EventDestination, EventDestinationProvider, Service {
  private final EventRouter mEventRouter;
  private final Provisioning mProvisioning;
  private final RoomAccessor mRoomAccessor;
  private final EventManager mEventManager;
  /**
   * The sender of every reply, computed once at construction.
   */
  private final SpecificAddress mLocalServerAddress;

  @Inject
  public DiscoRoomReplyDestination(
      EventRouter eventRouter,
      Provisioning provisioning,
      RoomAccessor roomAccessor,
      EventManager eventManager) {
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
    mRoomAccessor = roomAccessor;
    mEventManager = eventManager;
    // The reply sender comes from getServerHostname, while deliverEvent matches targets against
    // the zimbraServiceHostname attribute, which is read on each call.
    mLocalServerAddress = new SpecificAddress(mProvisioning.getLocalServer().getServerHostname());
  }

  @Override
  public boolean deliverEvent(final Event event, final SpecificAddress targetAddress) {
    try {

      // Only targets without a domain part are considered.
      if (!targetAddress.getDomain().isEmpty()) {
        return false;
      }
      String targetHost = targetAddress.toString();
      boolean isLocalServer = targetHost.equals(mProvisioning.getLocalServer().getAttr("zimbraServiceHostname"));
      if (!isLocalServer) {
        return false;
      }

      // The adapter defaults to false, so only discovery and boot-completed events can be handled
      // here.
      return event.interpret(new EventInterpreterAdapter<Boolean>(false) {
        @Override
        public Boolean interpret(EventDiscovery discoveryEvent) {
          // Only item queries get a reply. Discovery results and other query kinds return false.
          if (!discoveryEvent.isResult() && discoveryEvent.getDiscoveryQuery() == EventDiscovery.DiscoveryQuery.items) {
            sendRelatedRoomDiscoResults(discoveryEvent.getSender());
            return true;
          } else {
            return false;
          }
        }
        @Override
        public Boolean interpret(EventBootCompleted eventBootCompleted) throws ChatException {
          // Each subscribed address gets its own reply listing its related rooms.
          Collection<SpecificAddress> roomsAddresses = mRoomAccessor.snapshotAllSubscribedAddresses();
          for(SpecificAddress roomAddress: roomsAddresses) {
            sendRelatedRoomDiscoResults(roomAddress);
          }
          return true;
        }
      });
    } catch (ChatException e) {
      ChatLog.log.warn("Exception " + ZEUtils.exceptionToString(e));
      return true;
    }
  }

  /**
   * When no rooms are related, an empty-results reply is still sent. Each related room becomes a
   * result with an empty name.
   */
  private void sendRelatedRoomDiscoResults(SpecificAddress sender) {
    List<EventDiscovery.Result> results;
    List<SpecificAddress> relatedRooms = mRoomAccessor.getRelatedRooms(sender);
    if (relatedRooms.isEmpty()) {
      results = Collections.emptyList();
    }
    else
    {
      results = new ArrayList<EventDiscovery.Result>(relatedRooms.size());
      for (SpecificAddress relatedRoom : relatedRooms) {
        results.add(new EventDiscovery.Result(relatedRoom, ""));
      }
    }
    // The reply is typed "result", carries an empty list in the argument before the results, and
    // is addressed to the original sender.
    mEventManager.dispatchUnfilteredEvent(new EventDiscovery(
        EventId.randomUUID(),
        mLocalServerAddress,
        new Target(sender),
        "result",
        Collections.emptyList(),
        results,
        EventDiscovery.DiscoveryQuery.items));
  }

  @Override
  public Collection<? extends EventDestination> getDestinations(SpecificAddress address) {
    // The same instance is returned for any address, because the address filtering happens in
    // deliverEvent.
    return Collections.singleton(this);
  }

  @Override
  public Priority getPriority() {
    return Priority.HIGHEST_PRIORITY;
  }

  //Service
  @Override
  public void start() throws ServiceStartException {
    // The destination receives events only between start and stop.
    mEventRouter.plugDestinationProvider(this);
  }

  @Override
  public void stop() {
    mEventRouter.unplugDestinationProvider(this);
  }
}
