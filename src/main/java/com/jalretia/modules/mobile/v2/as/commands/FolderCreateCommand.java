/*
 * Carries a FolderCreate request's sync key, parent folder id, display name and numeric folder
 * type, each optional, and sends itself to the interpreter's FolderCreate overload. No equals is
 * defined, so two instances holding the same values compare equal only when they are one object.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;

/**
 * A FolderCreate request.
 */
public class FolderCreateCommand implements Command
{
  private final Optional<String> mSyncKey;
  private final Optional<String> mParentId;
  private final Optional<String> mDisplayName;
  /**
   * Kept as the raw number; no range is checked here.
   */
  private final Optional<Integer> mType;

  public FolderCreateCommand(
    Optional<String> syncKey,
    Optional<String> parentId,
    Optional<String> displayName,
    Optional<Integer> type
  )
  {
    mSyncKey = syncKey;
    mParentId = parentId;
    mDisplayName = displayName;
    mType = type;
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

  public Optional<String> getParentId()
  {
    return mParentId;
  }

  public Optional<String> getDisplayName()
  {
    return mDisplayName;
  }

  public Optional<Integer> getType()
  {
    return mType;
  }
}
