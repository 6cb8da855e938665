/*
 * Factory for an operation that fans one request out into an EventLastMessageInfo for each room
 * related to the sender.
 */
package com.jalretia.modules.chat.server.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventLastMessageInfo;
import com.jalretia.modules.chat.server.room.RoomAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks every room of a user for the user's last messages there; each room answers on its own.
 */
public class LastMessageInfoOperationFactory
{
  private final RoomAccessor mRoomAccessor;

  @Inject
  public LastMessageInfoOperationFactory(RoomAccessor roomAccessor)
  {
    mRoomAccessor = roomAccessor;
  }

  public ChatOperation create(SpecificAddress sender)
  {
    // Rooms are looked up when the operation runs, not when it is created, so it sees the rooms
    // that exist at exec time.
    return (sessionManager, userProvider) -> {
      List<Event> requests = new ArrayList<>();
      // The bare address is used, so every resource of the same user gets the same rooms; when
      // there are none, the list is empty and no event results.
      for( SpecificAddress room : mRoomAccessor.getRelatedRooms(sender.withoutResource()) )
      {
        requests.add(new EventLastMessageInfo(sender, room, Optional.of(room), Optional.empty()));
      }
      return requests;
    };
  }
}
