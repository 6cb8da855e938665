/*
 * Wraps a stored event for replay. The wrapper has its own id, sender and target, while
 * getOriginalMessage returns the stored event untouched.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * A stored event replayed to a client that asked for the history.
 */
public class EventMessageHistory extends Event
{
  private final SpecificAddress mSender;
  private final Event mOriginalMessage;

  public EventMessageHistory(EventId id, SpecificAddress sender, Target target, Event originalMessage)
  {
    super(id, sender, target);
    mSender = sender;
    // Any Event can be wrapped, not only EventMessage. The reference is kept as given, so a reader
    // must interpret it to learn its class.
    mOriginalMessage = originalMessage;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public Event getOriginalMessage()
  {
    return mOriginalMessage;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    return interpreter.interpret(this);
  }
}
