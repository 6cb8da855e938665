/*
 * Delivers chat events over websockets. Per user id it keeps an atomic reference to a list of that
 * user's event notifiers, and notify forwards each event to every notifier of its destination
 * user. start and stop register and unregister the engine with the event router. Registration and
 * removal never change a published list; they build a new list and swap it in with
 * compare-and-set, retrying on contention, so notify iterates a stable snapshot without locking.
 */
package com.jalretia.modules.chat.v3.server.websockets;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventNotifier;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.NotificationEngine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registers itself with the event router when started
 * <p>
 * Stores a map of user id to the event notifiers of that user's websockets
 * <p>
 * Delivers each [ChatEvent] to the notifiers of its destination user
 */
@Singleton
public class WebsocketNotificationEngine implements NotificationEngine, Service
{
  /**
   * Values are replaced, not mutated, so a reader holding an older collection is unaffected by
   * later registrations.
   */
  private final ConcurrentHashMap<String, AtomicReference<Collection<EventNotifier>>> mUserMap;
  private final EventRouter mEventRouter;

  @Override
  public void start() throws ServiceStartException
  {
    mEventRouter.registerNotificationEngine( 0, this );
  }

  /**
   * Drops every user's notifiers at once, without calling anything on them.
   */
  public void clear(){
    mUserMap.clear();
  }

  @Override
  public void stop()
  {
    mEventRouter.unregisterNotificationEngine( this );
  }

  @Inject
  public WebsocketNotificationEngine(EventRouter eventRouter){
    mEventRouter = eventRouter;
    mUserMap = new ConcurrentHashMap<>();
  }

  /**
   * @return sessions map user id to a collection of event notifier
   */
  public ConcurrentHashMap<String, AtomicReference<Collection<EventNotifier>>> getSessions()
  {
    return mUserMap;
  }

  public void registerWebsocket( String user, EventNotifier notifier )
      throws SQLException
  {
    // A one-element array lets the lambda report whether it created the entry; a first
    // registration is then complete, since the singleton list already holds the notifier.
    boolean[] added = {false};
    AtomicReference<Collection<EventNotifier>> reference = mUserMap.computeIfAbsent( user, s -> {
      added[0] = true;
      return new AtomicReference<>( Collections.singletonList( notifier ) );
    } );

    if( added[0] )
    {
      return;
    }

    boolean updated;
    do
    {
      Collection<EventNotifier> lastValue = reference.get();
      // Copies the current list plus the new notifier; if another thread swapped the list
      // meanwhile, compareAndSet fails and the copy is rebuilt from the newer list, so two racing
      // registrations on [a] end as [a, b, c] with neither lost.
      List<EventNotifier> newList = new ArrayList<>( lastValue.size() + 1 );
      newList.addAll( lastValue );
      newList.add( notifier );
      updated = reference.compareAndSet( lastValue, newList );
    } while( !updated );
  }

  public void unregisterWebsocket( String userId, EventNotifier notifier )
      throws SQLException
  {

    // Unregistering for an unknown user or an absent notifier throws; lists emptied here stay in
    // the map, so activeWebsockets then reports 0.
    AtomicReference<Collection<EventNotifier>> reference = mUserMap.get( userId );
    if( reference == null )
    {
      throw new RuntimeException(
          "receiver not found for user " + userId + " notifier " + notifier );
    }
    boolean updated;
    do
    {
      Collection<EventNotifier> lastReference = reference.get();
      ArrayList<EventNotifier> newList = new ArrayList<>( lastReference );
      // remove drops only the first equal notifier, so a notifier registered twice needs two
      // calls.
      boolean removed = newList.remove( notifier );
      if( !removed )
      {
        throw new RuntimeException(
            "receiver not found for user " + userId + " notifier " + notifier );
      }
      updated = reference.compareAndSet( lastReference, newList );
    } while( !updated );
  }

  public int activeWebsockets( String user )
  {
    AtomicReference<Collection<EventNotifier>> userSockets = mUserMap.get( user );
    return userSockets != null ? userSockets.get().size() : 0;
  }

  @Override
  public void notify( ChatEvent chatEvent )
  {
    AtomicReference<Collection<EventNotifier>> reference = mUserMap.get(
      chatEvent.getDestinationUser() );
    // Users with no entry receive nothing; the list read here is iterated as is, even if
    // registrations swap in a new one concurrently.
    Collection<EventNotifier> notifiers = reference == null ? Collections.emptyList() : reference.get();

    for( EventNotifier notifier : notifiers )
    {
      notifier.notify( chatEvent );
    }
  }
}
