package com.jalretia.modules.chat.v3.internalApi;

/**
 * A room can't be moved because a meeting is running in it.
 */
public class MeetingExistsOnRoomException extends RuntimeException
{
  public MeetingExistsOnRoomException(String roomId)
  {
    super("The room " + roomId + " can't be moved: a meeting is running in it");
  }
}
