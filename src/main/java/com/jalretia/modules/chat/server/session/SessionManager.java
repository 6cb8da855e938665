/*
 * Keeps the open sessions grouped by their user's address without resource and serves them to the
 * event router as destinations. Addition and removal go through ConcurrentHashMap's compute
 * methods, so each user's list is changed atomically, and a user's entry is dropped when its last
 * session leaves.
 */
package com.jalretia.modules.chat.server.session;

import com.google.inject.Singleton;
import com.jalretia.modules.chat.server.Priority;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventDestinationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The client sessions open on this server, by user. An event for a user reaches all the user's
 * sessions; one for "user/resource" reaches that client only.
 */
@Singleton
public class SessionManager implements EventDestinationProvider
{
  private final Map<SpecificAddress, List<Session>> mSessions = new ConcurrentHashMap<>();

  public void addSession(Session session)
  {
    // A first session creates a CopyOnWriteArrayList, which callers can iterate while sessions are
    // added or removed.
    mSessions.compute(session.getMainAddress(), (address, sessions) -> {
      List<Session> list = sessions == null ? new CopyOnWriteArrayList<>() : sessions;
      list.add(session);
      return list;
    });
  }

  public void removeSession(Session session)
  {
    mSessions.computeIfPresent(session.getMainAddress(), (address, sessions) -> {
      sessions.remove(session);
      // Returning null deletes the key, so no user keeps an empty list.
      return sessions.isEmpty() ? null : sessions;
    });
  }

  public Collection<Session> getAllSessions()
  {
    List<Session> all = new ArrayList<>();
    mSessions.values().forEach(all::addAll);
    return all;
  }

  public List<Session> getSessions(SpecificAddress mainAddress)
  {
    // Returns a copy, looked up by the address stripped of its resource, and empty when the user
    // has no session.
    return new ArrayList<>(mSessions.getOrDefault(mainAddress.withoutResource(), new ArrayList<>()));
  }

  /**
   * Closes every session of the user, as when the account leaves this server.
   */
  public void removeAccountSessions(SpecificAddress address)
  {
    // The entry is removed before the sessions are closed, so none of them is found any more while
    // closing.
    List<Session> sessions = mSessions.remove(address.withoutResource());
    if( sessions != null )
    {
      sessions.forEach(Session::close);
    }
  }

  @Override
  public Collection<Session> getDestinations(SpecificAddress address)
  {
    List<Session> sessions = getSessions(address);
    // A bare address reaches every session of the user; with a resource, only the session whose
    // exposed address matches exactly, so user/abc reaches the client registered as abc.
    if( address.resource().isEmpty() )
    {
      return sessions;
    }
    return sessions.stream()
      .filter(session -> session.getExposedAddress().equals(address))
      .collect(Collectors.toList());
  }

  @Override
  public Priority getPriority()
  {
    return Priority.NORMAL_PRIORITY;
  }
}
