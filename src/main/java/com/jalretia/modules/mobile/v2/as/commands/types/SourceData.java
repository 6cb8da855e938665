package com.jalretia.modules.mobile.v2.as.commands.types;

import com.jalretia.lib.Optional;

/**
 * The item a SmartReply or SmartForward refers to, by its item id (the folder, long id and meeting
 * instance a request may also give are not kept, as nothing reads them).
 */
public class SourceData
{
  private final Optional<String> mItemId;

  public SourceData(
    Optional<String> folderId,
    Optional<String> itemId,
    Optional<String> longId,
    Optional<String> instanceId
  )
  {
    mItemId = itemId;
  }

  public Optional<String> getItemId()
  {
    return mItemId;
  }
}
