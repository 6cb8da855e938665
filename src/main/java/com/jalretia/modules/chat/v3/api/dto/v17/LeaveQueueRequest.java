package com.jalretia.modules.chat.v3.api.dto.v17;

/**
 * A user leaving the waiting queue of a room.
 */
public class LeaveQueueRequest {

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
