package com.jalretia.modules.backup.v2;

import org.openzal.zal.ZimbraId;

/**
 * Names one container of a store: by its type alone, by type and account, or by type and date
 * (server configurations).
 */
public class BackupContainerId
{
  private final BackupContainerType mType;
  private final ZimbraId            mZimbraId;
  private final long                mDate;

  public BackupContainerId(BackupContainerType type)
  {
    this(type, null, 0L);
  }

  public BackupContainerId(ZimbraId zimbraId, BackupContainerType type)
  {
    this(type, zimbraId, 0L);
  }

  public BackupContainerId(long date, BackupContainerType type)
  {
    this(type, null, date);
  }

  private BackupContainerId(BackupContainerType type, ZimbraId zimbraId, long date)
  {
    mType = type;
    mZimbraId = zimbraId;
    mDate = date;
  }

  public BackupContainerType getBackupContainerType()
  {
    return mType;
  }

  public ZimbraId getZimbraId()
  {
    return mZimbraId;
  }

  public long getDate()
  {
    return mDate;
  }
}
