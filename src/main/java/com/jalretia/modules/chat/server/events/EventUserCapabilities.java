/*
 * Builds an event carrying a capabilities container for a user. The constructor strips the
 * resource from the given address before it reaches the base class, and interpret routes to the
 * extended interpreter when possible.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.lib.Container;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

public class EventUserCapabilities extends Event
{
  public static final String TEAM_CHAT_ENABLED = "team_chat_enabled";

  private final Container mCapabilities;

  public EventUserCapabilities( SpecificAddress address, Target target, Container capabilities )
  {
    this( EventId.randomUUID(), address, target, capabilities );
  }

  public EventUserCapabilities( EventId id, SpecificAddress address, Target target, Container capabilities )
  {
    // The base Event receives address.withoutResource() rather than the address given, so the
    // sender and anything derived from it reflect the resource-less form. A null address throws
    // NullPointerException here.
    super( id, address.withoutResource(), target );
    mCapabilities = capabilities;
  }


  public Container getCapabilities()
  {
    return mCapabilities;
  }

  @Override
  public <T> T interpret( EventInterpreter<T> interpreter ) throws ChatException
  {
    if( interpreter instanceof ZxEventInterpreter )
    {
      return (T) ((ZxEventInterpreter)interpreter).interpret( this );
    }
    else
    {
      return interpreter.interpret( this );
    }
  }
}
