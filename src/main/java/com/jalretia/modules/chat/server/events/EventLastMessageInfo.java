package com.jalretia.modules.chat.server.events;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The last messages of a conversation: asked for a buddy or a room by a client, and answered by
 * the conversation with the time and id of the last message the client sent and of the last one
 * it received, and how many it did not read yet.
 */
public class EventLastMessageInfo extends Event
{
  private final SpecificAddress                 mSender;
  private final Optional<SpecificAddress>       mBuddyAddress;
  private final Optional<Pair<Long, String>>    mLastSentMessageInfo;
  private final Optional<Pair<Long, String>>    mLastIncomingMessageInfo;
  private final Optional<Integer>               mUnreadCount;
  private final Optional<Pair<Long, String>>    mLastReadMessageInfo;

  public EventLastMessageInfo(
    SpecificAddress sender,
    Target target,
    Optional<SpecificAddress> buddyAddress,
    Optional<Pair<Long, String>> lastSentMessageInfo,
    Optional<Pair<Long, String>> lastIncomingMessageInfo,
    Optional<Integer> unreadCount,
    Optional<Pair<Long, String>> lastReadMessageInfo
  )
  {
    super(EventId.randomUUID(), sender, target);
    mSender = sender;
    mBuddyAddress = buddyAddress;
    mLastSentMessageInfo = lastSentMessageInfo;
    mLastIncomingMessageInfo = lastIncomingMessageInfo;
    mUnreadCount = unreadCount;
    mLastReadMessageInfo = lastReadMessageInfo;
  }

  /**
   * A request of the sender for the conversation with the buddy, sent to the target.
   */
  public EventLastMessageInfo(
    SpecificAddress sender,
    SpecificAddress target,
    Optional<SpecificAddress> buddyAddress,
    Optional<Pair<Long, String>> lastReadMessageInfo
  )
  {
    this(sender, new Target(target), buddyAddress, Optional.empty(), Optional.empty(), Optional.empty(), lastReadMessageInfo);
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public Optional<SpecificAddress> getBuddyAddress()
  {
    return mBuddyAddress;
  }

  public Optional<Pair<Long, String>> getLastSentMessageInfo()
  {
    return mLastSentMessageInfo;
  }

  public Optional<Pair<Long, String>> getLastIncomingMessageInfo()
  {
    return mLastIncomingMessageInfo;
  }

  public Optional<Integer> getUnreadCount()
  {
    return mUnreadCount;
  }

  public Optional<Pair<Long, String>> getLastReadMessageInfo()
  {
    return mLastReadMessageInfo;
  }

  /**
   * An answer worth sending: the conversation has at least one message.
   */
  public boolean isRequired()
  {
    return mLastSentMessageInfo.hasValue() || mLastIncomingMessageInfo.hasValue();
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    return interpreter.interpret(this);
  }
}
