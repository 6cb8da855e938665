/*
 * Item read from a store: the two-argument constructor reads it through
 * MostRecentDateSelector.sInstance, and the three-argument one reads it through any selector.
 */
package com.jalretia.modules.backup.v2;

public class BackupItemImpl extends AbstractBackupObject implements BackupItem
{
  public BackupItemImpl(BackupItemId id, Metadata metadata)
  {
    this(id, metadata, MostRecentDateSelector.sInstance);
  }

  public BackupItemImpl(BackupItemId id, Metadata metadata, DateSelector dateSelector)
  {
    super(id, metadata, dateSelector);
  }
}
