package com.jalretia.modules.chat.v3.server.video;

/**
 * A room as the video server lists it.
 */
public class RoomInfo
{
  RoomInfo(String room, String description)
  {
  }
}
