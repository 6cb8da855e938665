package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;

/**
 * What the receiving server keeps of one migration between its messages: the room id once known,
 * and the transaction every step writes in until the takeover commits it.
 */
abstract class MoveRoomContext
{
  private Optional<String> mRoomId;
  private boolean          mCommitted;

  MoveRoomContext()
  {
    mRoomId = Optional.empty();
    mCommitted = false;
  }

  abstract DbHelper.DbConnection getConnection();

  Optional<String> getRoomId()
  {
    return mRoomId;
  }

  void setRoomId(Optional<String> roomId)
  {
    mRoomId = roomId;
  }

  boolean isCommitted()
  {
    return mCommitted;
  }

  void setCommitted(boolean committed)
  {
    mCommitted = committed;
  }
}
