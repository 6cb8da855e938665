/*
 * Tracks a group migration on the receiving server. It owns its transaction's connection and a
 * protocol step that starts at METADATA and is volatile, so each message's thread sees the last
 * step set.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.db.DbHelper;

class MoveGroupContext extends MoveRoomContext
{
  private final DbHelper.DbConnection     mConnection;
  private volatile MoveGroupProgressState mState;

  MoveGroupContext(DbHelper.DbConnection connection)
  {
    mConnection = connection;
    mState = MoveGroupProgressState.METADATA;
  }

  @Override
  DbHelper.DbConnection getConnection()
  {
    return mConnection;
  }

  MoveGroupProgressState getState()
  {
    return mState;
  }

  void setState(MoveGroupProgressState state)
  {
    mState = state;
  }
}
