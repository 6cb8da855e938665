/*
 * Redirect event made of a caller-supplied id, a sender and a target, dispatched to interpreters
 * by its type.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * An XMPP client is sent to the server of its account.
 */
public class EventXmppRedirect extends Event
{
  /**
   * Copy of the sender that is also given to the superclass; getSender returns it with the
   * SpecificAddress type.
   */
  private final SpecificAddress mSender;

  public EventXmppRedirect(EventId id, SpecificAddress sender, Target target)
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
    // Calls the interpreter overload that takes EventXmppRedirect and returns its result
    // unchanged.
    return interpreter.interpret(this);
  }
}
