/*
 * Describes one collection of a GetItemEstimate request: its sync key, its collection id and
 * optional sync options. Its instances are held in order by GetItemEstimateCommand.
 */
package com.jalretia.modules.mobile.v2.as.commands.types;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;

/**
 * One collection of a GetItemEstimate request.
 */
public class GetItemEstimateCollection
{
  /**
   * Sync key and collection id are plain Strings, stored without a null check.
   */
  private final String mSyncKey;
  private final String mCollectionId;
  private final Optional<SyncOptions> mSyncOptions;

  public GetItemEstimateCollection(
    String syncKey,
    String collectionId,
    Optional<SyncOptions> syncOptions
  )
  {
    mSyncKey = syncKey;
    mCollectionId = collectionId;
    mSyncOptions = syncOptions;
  }

  public String getSyncKey()
  {
    return mSyncKey;
  }

  public String getCollectionId()
  {
    return mCollectionId;
  }

  public Optional<SyncOptions> getSyncOptions()
  {
    return mSyncOptions;
  }
}
