/*
 * Connects the legacy chat to event delivery for as long as the service runs. At start the session
 * manager becomes a destination provider of the router, and the room interpreter becomes an
 * interceptor factory of the event manager. stop undoes both in reverse order.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.events.EventManager;
import com.jalretia.modules.chat.server.events.EventRouter;
import com.jalretia.modules.chat.server.room.RoomServiceInterpreter;
import com.jalretia.modules.chat.server.session.SessionManager;

/**
 * Routes the events of the legacy chat: the client sessions receive the events for their users,
 * and the rooms take the events sent to them.
 */
public class TalkEventsService implements Service
{
  private final EventRouter            mEventRouter;
  private final EventManager           mEventManager;
  private final SessionManager         mSessionManager;
  private final RoomServiceInterpreter mRoomServiceInterpreter;

  @Inject
  public TalkEventsService(
    EventRouter eventRouter,
    EventManager eventManager,
    SessionManager sessionManager,
    RoomServiceInterpreter roomServiceInterpreter
  )
  {
    mEventRouter = eventRouter;
    mEventManager = eventManager;
    mSessionManager = sessionManager;
    mRoomServiceInterpreter = roomServiceInterpreter;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mEventRouter.plugDestinationProvider(mSessionManager);
    mEventManager.registerInterceptorFactory(mRoomServiceInterpreter);
  }

  @Override
  public void stop()
  {
    mEventManager.unregisterInterceptorFactory(mRoomServiceInterpreter);
    mEventRouter.unplugDestinationProvider(mSessionManager);
    // After both are unplugged, removeAccountSessions is called for each session's main address.
    // An account with several sessions gets the call once per session.
    mSessionManager.getAllSessions().forEach(session -> mSessionManager.removeAccountSessions(session.getMainAddress()));
  }
}
