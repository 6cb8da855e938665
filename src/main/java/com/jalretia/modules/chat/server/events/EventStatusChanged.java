package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.status.Status;
import com.jalretia.modules.chat.v3.server.events.TargetType;

/**
 * The sender's presence changed; for a room, the presence of one of its members.
 */
public class EventStatusChanged extends Event
{
  private final SpecificAddress mSender;
  private final Status          mStatus;
  private final TargetType      mType;

  public EventStatusChanged(SpecificAddress sender, Target target, Status status, TargetType type)
  {
    super(EventId.randomUUID(), sender, target);
    mSender = sender;
    mStatus = status;
    mType = type;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public Status getStatus()
  {
    return mStatus;
  }

  public TargetType getType()
  {
    return mType;
  }

  /**
   * Whether the presence is that of a room member rather than of a buddy.
   */
  public boolean isRoomEvent()
  {
    return mType != TargetType.Chat;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    return interpreter.interpret(this);
  }
}
