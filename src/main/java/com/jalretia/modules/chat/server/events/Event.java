/*
 * Holds the data shared by every chat event: an id, the sender, the target and a timestamp. The
 * timestamp is read from a clock once, in the constructor. Subclasses implement interpret by
 * passing themselves to the interpreter, so the compiler picks the interpreter overload for the
 * concrete event type.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.ChatAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

/**
 * Something that happened, from a sender to the addresses of its target. Each kind of event is a
 * subclass, which calls the matching overload of an interpreter.
 */
public abstract class Event
{
  private final EventId     mId;
  private final ChatAddress mSender;
  private final Target      mTarget;
  private final long        mTimestamp;

  public Event(EventId id, ChatAddress sender, Target target, Clock clock)
  {
    mId = id;
    mSender = sender;
    mTarget = target;
    // Read once, so the timestamp stays the same however many times the event is routed or
    // encoded.
    mTimestamp = clock.now();
  }

  public Event(EventId id, ChatAddress sender, Target target)
  {
    // Without a clock, the real clock instance is used.
    this(id, sender, target, ActualClock.sInstance);
  }

  public Event(ChatAddress sender, Target target)
  {
    // Without an id, a random one is generated.
    this(EventId.randomUUID(), sender, target);
  }

  public EventId getId()
  {
    return mId;
  }

  public ChatAddress getSender()
  {
    return mSender;
  }

  public Target getTarget()
  {
    return mTarget;
  }

  public long getTimestamp()
  {
    return mTimestamp;
  }

  public abstract <T> T interpret(EventInterpreter<T> interpreter) throws ChatException;

  @Override
  public String toString()
  {
    return "Event{" + getClass().getSimpleName()
      + ", id=" + mId
      + ", sender=" + mSender
      + ", timestamp=" + mTimestamp
      + ", target=" + mTarget
      + '}';
  }
}
