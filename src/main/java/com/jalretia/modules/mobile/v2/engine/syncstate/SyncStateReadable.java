package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.ItemStatus;
import org.openzal.zal.lib.Clock;

/**
 * What the device holds of one folder under one sync key: the items it was sent (with the change
 * sequence and date of each), the items that could not be sent, the mailbox change sequence
 * reached and the time window of the folder.
 */
public interface SyncStateReadable
{
  SyncStateKey key();

  ItemId getFolderId();

  byte getFolderType();

  Map<ItemId, ItemStatus> getItems();

  Set<ItemId> getBadItems();

  boolean hasItem(ItemId itemId);

  @Nonnull
  ItemStatus getItem(ItemId itemId);

  boolean isBadItem(ItemId itemId);

  /**
   * True when the items of the two states differ.
   */
  boolean itemsHasChanged(SyncStateReadable syncStateReadable);

  int getSequence();

  long getLastModification();

  long getTimeWindow();

  String getLastJalretiaCommit();

  boolean isPartiallySynchronized();

  boolean firstOptmizedQuery();

  SupportedSync getSupported();

  boolean isGhosted(SupportedSync.SupportedCalendar field, EasVersion version);

  boolean isGhosted(SupportedSync.SupportedContact field);

  /**
   * The same state over another time window.
   */
  SyncStateReadable createWithTimeWindow(long timeWindow);

  /**
   * A state to record the next exchange with the device in: its key is the next revision and
   * this state is its original.
   */
  SyncStateWritable createWritableSyncState(Clock clock);
}
