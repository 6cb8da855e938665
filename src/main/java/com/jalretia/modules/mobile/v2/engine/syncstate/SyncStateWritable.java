package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.engine.ItemId;

/**
 * A sync state being built during a Sync: it starts from its original and records the items
 * sent, changed and deleted.
 */
public interface SyncStateWritable extends SyncStateReadable
{
  boolean hasOriginal();

  SyncStateKey originalKey();

  SyncStateReadable getOriginalState();

  void addItem(ItemId itemId, int sequence, long milliseconds);

  void removeItem(ItemId itemId);

  void addBadItem(ItemId badItem);

  boolean resetBadItems(String currentCommit);

  void setSequence(int lastSequence);

  SyncStateWritable setTimeWindow(long timeWindow);

  void setSupportedSync(SupportedSync supportedSync);

  void setIsPartiallySynchronized(boolean isPartiallySynchronized);
}
