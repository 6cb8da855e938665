/*
 * Marks the end of a history replay and carries the last replayed event, which getOriginalMessage
 * returns as given.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * The end of a history replay, with the last event replayed.
 */
public class EventMessageHistoryLast extends Event
{
  private final SpecificAddress mSender;
  private final Event mOriginalMessage;

  public EventMessageHistoryLast(EventId id, SpecificAddress sender, Target target, Event originalMessage)
  {
    super(id, sender, target);
    mSender = sender;
    // The wrapped event is kept by reference, and the wrapper's own id and target are separate
    // from it.
    mOriginalMessage = originalMessage;
  }

  public Event getOriginalMessage()
  {
    return mOriginalMessage;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    return interpreter.interpret(this);
  }
}
