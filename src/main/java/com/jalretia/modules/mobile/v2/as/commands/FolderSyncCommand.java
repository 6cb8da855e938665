package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;

/**
 * A FolderSync request: the key of the folder hierarchy the device holds ("0" asks for all of it).
 */
public class FolderSyncCommand implements Command
{
  private final Optional<String> mSyncKey;

  public FolderSyncCommand(
    Optional<String> syncKey
  )
  {
    mSyncKey = syncKey;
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
}
