/*
 * Builds an immutable event announcing a room's topic, with an optional owner and link. Five
 * constructors funnel into the first one. They differ in whether they draw a random EventId and
 * whether owner and link arrive as plain strings, as Optionals, or not at all. interpret routes to
 * the extended interpreter when it can.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

public class EventRoomTopic extends Event
{
  private final SpecificAddress mSender;
  private final String          mRoomTopic;
  /**
   * Owner and link are held as Optionals, so callers test for presence instead of for null. Every
   * convenience constructor fills them with either empty or wrapped values.
   */
  private final Optional<String> mOwner;
  private final Optional<String> mLink;

  public EventRoomTopic(
          EventId eventId,
          SpecificAddress senderAddress,
          Target target,
          String roomTopic,
          Optional<String> owner,
          Optional<String> link )
  {
    super( eventId, senderAddress, target );
    mSender = senderAddress;
    mRoomTopic = roomTopic;
    mOwner = owner;
    mLink = link;
  }

  public EventRoomTopic(
      SpecificAddress sender,
      Target target,
      String roomTopic )
  {
    // Builds an event with no owner and no link, where both are empty Optionals, and gives it a
    // freshly drawn random id.
    this( EventId.randomUUID(), sender, target, roomTopic, Optional.empty(), Optional.empty() );
  }

  public EventRoomTopic(
          EventId eventId,
          SpecificAddress sender,
          Target target,
          String roomTopic )
  {
    this( eventId, sender, target, roomTopic, Optional.empty(), Optional.empty() );
  }

  public EventRoomTopic(
          SpecificAddress sender,
          Target target,
          String roomTopic,
          String owner,
          String link )
  {
    // Wraps both strings with Optional.of, so this overload always marks owner and link as
    // present. Callers with absent values use the overload that takes Optional instances.
    this( EventId.randomUUID(),sender, target, roomTopic, Optional.of( owner ), Optional.of( link ) );
  }

  public EventRoomTopic(
          SpecificAddress sender,
          Target target,
          String roomTopic,
          Optional<String> owner,
          Optional<String> link )
  {
    this( EventId.randomUUID(), sender, target, roomTopic, owner, link );
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public String getRoomTopic()
  {
    return mRoomTopic;
  }

  public Optional<String> getOwner() { return mOwner;}

  public Optional<String> getLink() { return mLink;}

  @Override
  public <T> T interpret( EventInterpreter<T> interpreter ) throws ChatException
  {
    if( interpreter instanceof ZxEventInterpreter )
    {
      // The extended interpreter receives this concrete type, and any other interpreter gets the
      // base overload.
      return (T) ((ZxEventInterpreter)interpreter).interpret( this );
    }
    else
    {
      return interpreter.interpret( this );
    }
  }
}
