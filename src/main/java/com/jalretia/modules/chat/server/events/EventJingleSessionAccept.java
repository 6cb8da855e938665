/*
 * Represents the session-accept Jingle event. Beyond its parent it adds only a labelled toString,
 * dispatch to the extended interpreter, and a copy that keeps the id.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.xmpp.jingle.Action;

public class EventJingleSessionAccept extends EventJingle
{
  public EventJingleSessionAccept(
      EventId uuid,
      SpecificAddress sender,
      Target target,
      Action action,
      String initiator,
      String sid,
      String jingle )
  {
    super( uuid, sender, target, action, initiator, sid, jingle );
  }


  @Override
  public String toString()
  {
    // Prefixes the class name as a quoted key, giving text such as
    // "EventJingleSessionAccept":{"action":"...", ...}.
    return "\"EventJingleSessionAccept\":" + super.toString();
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

  @Override
  public EventJingleSessionAccept createCopy( SpecificAddress senderAddress, Target target )
  {
    // Reuses getId(), so the copy and the original share one event id and differ only in sender
    // and target.
    return new EventJingleSessionAccept( getId(), senderAddress, target, mAction, mInitiator, mSid, mJinglePayload);
  }
}
