/*
 * Models room destruction in two forms built by two factories. A request is aimed at the room
 * itself and carries a reason with a false destroyed flag. A notification is aimed at a Target
 * wrapping an AnyServerAddress, with an empty reason and a true flag. Once built, isRoomDestroyed
 * is what tells the two apart, and interpret dispatches like the other events in this package.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.AnyServerAddress;
import com.jalretia.modules.chat.server.address.ChatAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

public class ZxDestroyRoomEvent
  extends Event
{

  private final String mReason;
  private final ChatAddress mRoomAddress;
  /**
   * Set to false by the request factory and true by the notification factory.
   */
  private final boolean mDestroyed;

  public ZxDestroyRoomEvent(
    EventId eventId,
    ChatAddress senderAddress,
    Target target,
    String reason,
    ChatAddress roomAddress,
    boolean destroyed
  )
  {
    super( eventId, senderAddress, target );
    mReason = reason;
    mRoomAddress = roomAddress;
    mDestroyed = destroyed;
  }

  @Override
  public <T> T interpret(
    EventInterpreter<T> interpreter
  ) throws ChatException
  {
    if( interpreter instanceof ZxEventInterpreter )
    {
      return ((ZxEventInterpreter<T>)interpreter).interpret( this );
    }
    else
    {
      return interpreter.interpret( this );
    }
  }

  public String getReason()
  {
    return mReason;
  }

  public ChatAddress getRoomAddress()
  {
    return mRoomAddress;
  }

  public boolean isRoomDestroyed()
  {
    return mDestroyed;
  }

  public static ZxDestroyRoomEvent buildDestroyRoomRequestEvent(
    ChatAddress requester,
    ChatAddress roomAddress,
    String reason
  )
  {
    // The room address serves both as the routing target and as the stored room address; the
    // reason is passed through unchecked.
    return new ZxDestroyRoomEvent( EventId.randomUUID(), requester, new Target( roomAddress ), reason, roomAddress, false );
  }

  public static ZxDestroyRoomEvent buildRoomDestroyedNotificationEvent(
    ChatAddress requester,
    ChatAddress roomAddress
  )
  {
    // Routed to a new AnyServerAddress instead of the room. The reason is set to "" rather than
    // null, so getReason never returns null for notifications.
    return new ZxDestroyRoomEvent( EventId.randomUUID(), requester, new Target( new AnyServerAddress() ), "", roomAddress, true );
  }
}
