/*
 * Event with a specific-address sender that carries the acceptance sent back in return. It
 * dispatches to the interpreter overload for its own type.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * The target had accepted the sender, who accepts back.
 */
public class EventFriendBackAccepted extends Event
{
  /**
   * The same object as the base sender, typed as SpecificAddress; the getSender override returns
   * it.
   */
  private final SpecificAddress mSender;

  public EventFriendBackAccepted(EventId id, SpecificAddress sender, Target target)
  {
    super(id, sender, target);
    mSender = sender;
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
