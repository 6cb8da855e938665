package com.jalretia.modules.chat.server.room;

import com.jalretia.modules.chat.server.events.RoomType;

/**
 * An invitation to a room found in a message: who is invited, why, and to what kind of room.
 */
public class RoomInvite
{
  private final String   mInvitee;
  private final String   mReason;
  private final RoomType mRoomType;

  public RoomInvite(String invitee, String reason, RoomType roomType)
  {
    mInvitee = invitee;
    mReason = reason;
    mRoomType = roomType;
  }

  public String getInvitee()
  {
    return mInvitee;
  }

  public String getReason()
  {
    return mReason;
  }

  public RoomType getRoomType()
  {
    return mRoomType;
  }
}
