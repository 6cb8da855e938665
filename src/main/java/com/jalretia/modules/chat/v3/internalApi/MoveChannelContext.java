/*
 * Tracks one channel of a space migration on the receiving server: its protocol step, which starts
 * at METADATA, and its parent room id once that is set. It has no transaction of its own, because
 * getConnection returns the space context's connection, so the channel's rows join the space's
 * transaction. MoveRoomContextManager skips channel contexts when it rolls back expired
 * migrations.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;

class MoveChannelContext extends MoveRoomContext
{
  private final String                      mParentMigrationId;
  private final MoveSpaceContext            mSpaceContext;
  private Optional<String>                  mParentRoomId;
  /**
   * Volatile so that a step set while handling one message is seen by the thread that handles the
   * next.
   */
  private volatile MoveChannelProgressState mState;

  MoveChannelContext(String parentMigrationId, MoveSpaceContext spaceContext)
  {
    mParentMigrationId = parentMigrationId;
    mSpaceContext = spaceContext;
    mParentRoomId = Optional.empty();
    mState = MoveChannelProgressState.METADATA;
  }

  @Override
  DbHelper.DbConnection getConnection()
  {
    return mSpaceContext.getConnection();
  }

  String getParentMigrationId()
  {
    return mParentMigrationId;
  }

  Optional<String> getParentRoomId()
  {
    return mParentRoomId;
  }

  void setParentRoomId(Optional<String> parentRoomId)
  {
    mParentRoomId = parentRoomId;
  }

  MoveChannelProgressState getState()
  {
    return mState;
  }

  void setState(MoveChannelProgressState state)
  {
    mState = state;
  }
}
