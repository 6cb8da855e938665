/*
 * Holds the optional sync key and the server id of the folder to delete, and sends itself to the
 * interpreter's FolderDelete overload.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;

/**
 * A FolderDelete request.
 */
public class FolderDeleteCommand implements Command
{
  private final Optional<String> mSyncKey;
  /**
   * Not wrapped in an Optional; the constructor stores whatever String it gets, null included.
   */
  private final String mServerId;

  public FolderDeleteCommand(
    Optional<String> syncKey,
    String serverId
  )
  {
    mSyncKey = syncKey;
    mServerId = serverId;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<String> getSyncKey()
  {
    return mSyncKey;
  }

  public String getServerId()
  {
    return mServerId;
  }
}
