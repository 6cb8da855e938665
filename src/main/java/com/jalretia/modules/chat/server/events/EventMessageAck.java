/*
 * Acknowledges to a single target the message identified by id and timestamp. The acknowledgement
 * itself gets a fresh random EventId.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * The target received, or read, the message of the given id and time.
 */
public class EventMessageAck extends Event
{
  private final SpecificAddress mSender;
  private final EventId         mMessageId;
  /**
   * The id and time of the acknowledged message, not of this acknowledgement. A receiver matches
   * them against the message it sent.
   */
  private final long            mMessageTimestamp;

  public EventMessageAck(SpecificAddress sender, SpecificAddress target, EventId messageId, long messageTimestamp)
  {
    // A single SpecificAddress is wrapped in a Target, so an acknowledgement always has exactly
    // one recipient.
    super(EventId.randomUUID(), sender, new Target(target));
    mSender = sender;
    mMessageId = messageId;
    mMessageTimestamp = messageTimestamp;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public EventId getMessageId()
  {
    return mMessageId;
  }

  public long getMessageTimestamp()
  {
    return mMessageTimestamp;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    return interpreter.interpret(this);
  }
}
