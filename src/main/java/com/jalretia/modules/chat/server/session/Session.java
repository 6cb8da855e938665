package com.jalretia.modules.chat.server.session;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ChatLog;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventDestination;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.filters.EventFilter;

/**
 * One connected client of a user: the address it is known by, "user@domain/resource", and the
 * filter deciding which events reach it. How an event reaches the client depends on the kind of
 * session.
 */
public abstract class Session implements EventDestination
{
  private final SessionUUID     mId;
  private final SpecificAddress mExposedAddress;
  private final EventFilter     mEventFilter;

  protected Session(SessionUUID id, SpecificAddress exposedAddress, EventFilter eventFilter)
  {
    mId = id;
    mExposedAddress = exposedAddress;
    mEventFilter = eventFilter;
  }

  public SessionUUID getId()
  {
    return mId;
  }

  public SpecificAddress getExposedAddress()
  {
    return mExposedAddress;
  }

  /**
   * The user's address, without the resource of this client.
   */
  public SpecificAddress getMainAddress()
  {
    return mExposedAddress.withoutResource();
  }

  @Override
  public boolean deliverEvent(Event event, SpecificAddress targetAddress)
  {
    try
    {
      if( mEventFilter.isFiltered(event, targetAddress, this) )
      {
        return false;
      }
      return send(event);
    }
    catch( ChatException e )
    {
      ChatLog.log.warn("Unable to deliver " + event + " to " + mExposedAddress + ": " + ZEUtils.exceptionToString(e));
      return false;
    }
  }

  /**
   * Hands the event to the client; returns whether it was taken.
   */
  protected abstract boolean send(Event event) throws ChatException;

  /**
   * Ends the session: its client gets nothing more.
   */
  public abstract void close();
}
