package com.jalretia.modules.chat.v3.server.video;

/**
 * A room as the video server lists it.
 */
public class RoomInfo
{
  private final String mRoom;
  private final String mDescription;

  RoomInfo(String room, String description)
  {
    mRoom = room;
    mDescription = description;
  }

  public String getRoom()
  {
    return mRoom;
  }

  public String getDescription()
  {
    return mDescription;
  }
}
