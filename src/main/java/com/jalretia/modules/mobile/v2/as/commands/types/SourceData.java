package com.jalretia.modules.mobile.v2.as.commands.types;

import com.jalretia.lib.Optional;

/**
 * The item a SmartReply or SmartForward refers to: by folder and item, by long id, or by meeting instance.
 */
public class SourceData
{
  private final Optional<String> mFolderId;
  private final Optional<String> mItemId;
  private final Optional<String> mLongId;
  private final Optional<String> mInstanceId;

  public SourceData(
    Optional<String> folderId,
    Optional<String> itemId,
    Optional<String> longId,
    Optional<String> instanceId
  )
  {
    mFolderId = folderId;
    mItemId = itemId;
    mLongId = longId;
    mInstanceId = instanceId;
  }

  public Optional<String> getFolderId()
  {
    return mFolderId;
  }

  public Optional<String> getItemId()
  {
    return mItemId;
  }

  public Optional<String> getLongId()
  {
    return mLongId;
  }

  public Optional<String> getInstanceId()
  {
    return mInstanceId;
  }
}
