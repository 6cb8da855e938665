package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.db.DbHelper;

import java.util.Collection;

/**
 * A space migration. Its channels are migrated under their own ids, listed here, and write in the
 * space's transaction so that the space takeover commits them too.
 */
class MoveSpaceContext extends MoveRoomContext
{
  private final DbHelper.DbConnection     mConnection;
  private final Collection<String>        mChannelsMigrationIds;
  private volatile MoveSpaceProgressState mState;

  MoveSpaceContext(DbHelper.DbConnection connection, Collection<String> channelsMigrationIds)
  {
    mConnection = connection;
    mChannelsMigrationIds = channelsMigrationIds;
    mState = MoveSpaceProgressState.METADATA;
  }

  @Override
  DbHelper.DbConnection getConnection()
  {
    return mConnection;
  }

  Collection<String> getChannelsMigrationIds()
  {
    return mChannelsMigrationIds;
  }

  MoveSpaceProgressState getState()
  {
    return mState;
  }

  void setState(MoveSpaceProgressState state)
  {
    mState = state;
  }
}
