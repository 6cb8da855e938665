/*
 * Holds a FolderUpdate request's sync key, the folder's server id, and an optional new parent and
 * new display name, then sends itself to the interpreter's FolderUpdate overload.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;

/**
 * A FolderUpdate request: renames or moves a folder.
 */
public class FolderUpdateCommand implements Command
{
  private final Optional<String> mSyncKey;
  /**
   * The only plain String field; it names the folder to change, while the two optional values
   * describe the change.
   */
  private final String mServerId;
  private final Optional<String> mParentId;
  private final Optional<String> mDisplayName;

  public FolderUpdateCommand(
    Optional<String> syncKey,
    String serverId,
    Optional<String> parentId,
    Optional<String> displayName
  )
  {
    mSyncKey = syncKey;
    mServerId = serverId;
    mParentId = parentId;
    mDisplayName = displayName;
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

  public Optional<String> getParentId()
  {
    return mParentId;
  }

  public Optional<String> getDisplayName()
  {
    return mDisplayName;
  }
}
