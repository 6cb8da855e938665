/*
 * Tells the target that the sender started or stopped writing. The boolean is fixed at
 * construction and read through isWriting.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * The sender is writing, or stopped writing, to the target.
 */
public class EventIsWriting extends Event
{
  private final SpecificAddress mSender;
  /**
   * True while the sender is writing, false once it stopped. EventQueueFilterEventImpl does not
   * queue this event, so a late client gets neither state.
   */
  private final boolean mWriting;

  public EventIsWriting(EventId id, SpecificAddress sender, Target target, boolean writing)
  {
    super(id, sender, target);
    mSender = sender;
    mWriting = writing;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public boolean isWriting()
  {
    return mWriting;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    return interpreter.interpret(this);
  }
}
