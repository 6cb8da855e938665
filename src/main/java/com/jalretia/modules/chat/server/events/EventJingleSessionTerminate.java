/*
 * Represents the session-terminate Jingle event, which carries a Reason in place of a payload. The
 * Reason appears in toString and survives createCopy.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.xmpp.jingle.Action;
import com.jalretia.modules.chat.server.xmpp.jingle.Reason;

public class EventJingleSessionTerminate extends EventJingle
{
  private final Reason mReason;

  public EventJingleSessionTerminate(
      EventId uuid,
      SpecificAddress sender,
      Target target,
      Action action,
      String initiator,
      String sid,
      Reason reason )
  {
    // Passes an empty string as the payload because this event carries no payload, so
    // getJinglePayload returns "" and never null.
    super( uuid, sender, target, action, initiator, sid, "" );
    mReason = reason;
  }

  public Reason getReason()
  {
    return mReason;
  }

  @Override
  public String toString()
  {
    // Wraps the parent text with the reason first, giving "EventJingleSessionTerminate":{
    // "reason":"...", {...}}. The reason is printed through its own toString, or as null.
    return "\"EventJingleSessionTerminate\":{ \"reason\":\"" + mReason + "\", " + super.toString() + "}";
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
  public EventJingleSessionTerminate createCopy( SpecificAddress senderAddress, Target target )
  {
    // The copy keeps getId() and the reason along with the other fields and replaces only the
    // sender and target.
    return new EventJingleSessionTerminate( getId(), senderAddress, target, mAction, mInitiator, mSid, mReason );
  }
}
