/*
 * Carries a chat message with its text, a TargetType and a timestamp of its own. getTimestamp
 * returns that timestamp in place of the base event's, so copies built with the timestamp
 * constructor report the first sending time.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.v3.server.events.TargetType;

/**
 * A text message. A room relays it keeping the id and the time it was sent.
 */
public class EventMessage extends Event
{
  private final SpecificAddress mSender;
  private final String          mMessage;
  private final long            mMessageTimestamp;
  private final TargetType      mType;

  /**
   * Takes an explicit timestamp, which getTimestamp then returns regardless of what the base event
   * records.
   */
  public EventMessage(EventId id, SpecificAddress sender, Target target, String message, long timestamp, TargetType type)
  {
    super(id, sender, target);
    mSender = sender;
    mMessage = message;
    mMessageTimestamp = timestamp;
    mType = type;
  }

  public EventMessage(EventId id, SpecificAddress sender, Target target, String message, TargetType type)
  {
    super(id, sender, target);
    mSender = sender;
    mMessage = message;
    // super.getTimestamp is called explicitly because the overridden getTimestamp would read
    // mMessageTimestamp, which is still 0 at this point.
    mMessageTimestamp = super.getTimestamp();
    mType = type;
  }

  public EventMessage(EventId id, SpecificAddress sender, Target target, String message)
  {
    // A message built without a type defaults to TargetType.Chat.
    this(id, sender, target, message, TargetType.Chat);
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public String getMessage()
  {
    return mMessage;
  }

  /**
   * When the message was first sent, before any room relayed it.
   */
  @Override
  public long getTimestamp()
  {
    return mMessageTimestamp;
  }

  public TargetType getType()
  {
    return mType;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    return interpreter.interpret(this);
  }
}
