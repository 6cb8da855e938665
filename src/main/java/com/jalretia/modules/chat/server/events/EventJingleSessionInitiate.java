/*
 * Represents the session-initiate Jingle event. It adds interpreter dispatch and an id-preserving
 * copy to the parent's fields.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.xmpp.jingle.Action;

public class EventJingleSessionInitiate extends EventJingle
{
  public EventJingleSessionInitiate(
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
  public <T> T interpret( EventInterpreter<T> interpreter ) throws ChatException
  {
    // The extended interpreter receives this concrete type, and any other interpreter gets the
    // base overload.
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
  public EventJingleSessionInitiate createCopy( SpecificAddress senderAddress, Target target )
  {
    // The copy keeps getId() and every Jingle field and swaps only the sender and target, so both
    // events share one id.
    return new EventJingleSessionInitiate( getId(), senderAddress, target, mAction, mInitiator, mSid, mJinglePayload);
  }
}
