/*
 * Builds an immutable invitation event whose sender doubles as the inviter, alongside the room
 * address, the room kind and a message. The shorter constructor draws a fresh random EventId,
 * while the full one lets callers keep an existing id. interpret routes to the extended
 * interpreter when it can. toString prints identifiers but leaves out the invite message and the
 * room type.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * {@link EventInviteToRoom} is an event notifying a client about an invitation he received to join
 * a certain room.
 * <p>
 * The event contains the address of the room to join, the address of the inviter and an invite message to display.
 *
 */
public class EventInviteToRoom extends Event
{
  private final SpecificAddress mSender;
  private final SpecificAddress mRoomAddress;
  private final String          mInviteMessage;
  private final RoomType        mRoomType;

  public EventInviteToRoom(
      EventId eventId,
      RoomType roomType,
      SpecificAddress sender,
      Target target,
      SpecificAddress roomAddress,
      String inviteMessage )
  {
    super( eventId, sender, target );
    mSender = sender;
    mRoomAddress = roomAddress;
    mInviteMessage = inviteMessage;
    mRoomType = roomType;
  }

  public EventInviteToRoom(
      RoomType roomType,
      SpecificAddress sender,
      Target target,
      SpecificAddress roomAddress,
      String inviteMessage )
  {
    this( EventId.randomUUID(), roomType, sender, target, roomAddress, inviteMessage );
  }

  public RoomType getRoomType()
  {
    return mRoomType;
  }

  /**
   * Returns the same address that was passed as sender, so the inviter and the event's sender are
   * always one value.
   */
  public SpecificAddress getInviter()
  {
    return mSender;
  }

  public SpecificAddress getRoomAddress()
  {
    return mRoomAddress;
  }

  public String getInviteMessage()
  {
    return mInviteMessage;
  }

  @Override
  public <T> T interpret( EventInterpreter<T> interpreter ) throws ChatException
  {
    if( interpreter instanceof ZxEventInterpreter )
    {
      return (T) ((ZxEventInterpreter)interpreter).interpret( this );
    }
    else
    {
      return interpreter.interpret( this );
    }
  }

  @Override
  public String toString()
  {
    // Calls resourceAddress() on the sender, so a null sender makes this throw
    // NullPointerException. The room address is printed through its own toString.
    return "Event{" +
           getClass().getSimpleName() +
           ", id=" + getId() +
           ", sender=" + mSender.resourceAddress() +
           ", timestamp=" + getTimestamp() +
           ", target=" + getTarget() +
           ", roomAddress=" + mRoomAddress +
           '}';
  }
}
