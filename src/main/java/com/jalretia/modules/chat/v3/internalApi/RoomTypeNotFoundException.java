package com.jalretia.modules.chat.v3.internalApi;

/**
 * A room can't be moved because its type is unknown.
 */
public class RoomTypeNotFoundException extends RuntimeException
{
  public RoomTypeNotFoundException(String roomId)
  {
    super("The room " + roomId + " can't be moved: its type is unknown");
  }
}
