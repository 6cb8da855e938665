/*
 * Holds a deprecated chat message event that carries text, a sender and a target type. Both
 * constructors pass the sender to the base Event and also keep it locally; the second one also
 * forwards a Clock to the base class. interpret double-dispatches to the extended interpreter when
 * one is supplied.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import org.openzal.zal.lib.Clock;
import com.jalretia.modules.chat.v3.server.events.TargetType;

@Deprecated
public class DelayedEventMessage extends Event
{

  private final SpecificAddress mSender;
  private final String          mMessage;
  private final TargetType      mType;

  public DelayedEventMessage(
      EventId eventId,
      SpecificAddress sender,
      Target target,
      String message,
      TargetType type )
  {
    super( eventId, sender, target );
    mSender = sender;
    mMessage = message;
    mType = type;
  }

  public DelayedEventMessage(
      EventId eventId,
      SpecificAddress sender,
      Target target,
      String message,
      TargetType type,
      Clock clock )
  {
    super( eventId, sender, target, clock );
    mSender = sender;
    mMessage = message;
    mType = type;
  }

  public String getMessage()
  {
    return mMessage;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  @Override
  public <T> T interpret( EventInterpreter<T> interpreter ) throws ChatException
  {
    // The cast selects the overload for this concrete type on the extended interpreter. Any other
    // interpreter gets the base overload, so the result depends on which interface the caller
    // passed in.
    if( interpreter instanceof ZxEventInterpreter )
    {
      return (T) ((ZxEventInterpreter)interpreter).interpret( this );
    }
    else
    {
      return interpreter.interpret( this );
    }
  }

  public TargetType getType()
  {
    return mType;
  }
}
