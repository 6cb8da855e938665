package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Containerable;

/**
 * A user leaving the waiting queue of a room.
 */
public class LeaveQueueRequest implements Containerable {

  private final String mRoomId;

  public LeaveQueueRequest(
      final String roomId
  ) {
    mRoomId = roomId;
  }

  public String getRoomId() {
    return mRoomId;
  }
}
