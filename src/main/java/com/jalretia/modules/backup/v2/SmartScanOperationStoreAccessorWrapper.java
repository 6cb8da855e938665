/*
 * Wraps the destination store of a scan so that each account, item, digest and delete write waits
 * for the inner accessor's future to finish. When the write succeeds, the matching counter in the
 * shared ScanStatistics is bumped and the owning account's id goes into the shared modified set.
 * The futures returned are already complete. writeScanStatistics and writeDeepScanStatistics stamp
 * the scan result, mail server version and rate, then persist the statistics through the inherited
 * overload.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.vfs.VfsError;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import java.util.Set;

import org.openzal.zal.lib.ZimbraVersion;

/**
 * The destination store of a SmartScan: every write is counted in the scan statistics, and the
 * accounts that get a change are collected for the upload of their metadata.
 */
public class SmartScanOperationStoreAccessorWrapper extends BackupStoreAccessorWrapper
{
  /**
   * Both objects are shared with the caller. The modified-accounts set is only touched while
   * synchronized on itself, so readers elsewhere should lock it the same way.
   */
  private final ScanStatistics mScanStatistics;
  private final Set<String>    mModifiedAccounts;
  /**
   * Kept in addition to super so that listener registration goes straight to the wrapped accessor.
   */
  private final BackupStoreAccessor mStoreAccessor;

  public SmartScanOperationStoreAccessorWrapper(
    BaseOperation operation,
    BackupStoreAccessor storeAccessor,
    ScanStatistics scanStatistics,
    Set<String> modifiedAccounts
  )
  {
    super(storeAccessor);
    mScanStatistics = scanStatistics;
    mModifiedAccounts = modifiedAccounts;
    mStoreAccessor = storeAccessor;
  }

  /**
   * Registered on the wrapped accessor, so listeners receive the events that accessor raises for
   * the writes passed through here.
   */
  @Override
  public void registerListener(StoreListener storeListener)
  {
    mStoreAccessor.registerListener(storeListener);
  }

  @Override
  public void unregisterListener(StoreListener storeListener)
  {
    mStoreAccessor.unregisterListener(storeListener);
  }

  /**
   * A failed future counts nothing and marks no account. A success counts as new or updated
   * according to WriteInfo.isNew.
   */
  private void accountWritten(BackupAccount backupAccount, Future<WriteInfo, VfsError> writeInfo)
  {
    if (writeInfo.isSuccess())
    {
      if (writeInfo.getNow().isNew())
      {
        mScanStatistics.incrementNewAccounts();
      }
      else
      {
        mScanStatistics.incrementUpdatedAccounts();
      }
      // Locked because writes may arrive from several threads and the set itself may not be
      // thread-safe.
      synchronized (mModifiedAccounts)
      {
        mModifiedAccounts.add(backupAccount.getId().getAccountId().getId());
      }
    }
  }

  private void itemWritten(BackupItem backupItem, Future<WriteInfo, VfsError> writeInfo)
  {
    if (writeInfo.isSuccess())
    {
      if (writeInfo.getNow().isNew())
      {
        mScanStatistics.incrementNewItems();
      }
      else
      {
        mScanStatistics.incrementUpdatedItems();
      }
      synchronized (mModifiedAccounts)
      {
        mModifiedAccounts.add(backupItem.getId().getAccountId().getId());
      }
    }
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupAccount(BackupAccount backupAccount)
  {
    // Blocks until the write completes, so the counters are updated before the call returns; an
    // interrupt does not cut the wait short.
    Future<WriteInfo, VfsError> writeInfo = super.writeBackupAccount(backupAccount).awaitUninterruptibly();
    accountWritten(backupAccount, writeInfo);
    return writeInfo;
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupAccount(BackupAccount backupAccount)
  {
    Future<WriteInfo, VfsError> writeInfo = super.overwriteBackupAccount(backupAccount).awaitUninterruptibly();
    accountWritten(backupAccount, writeInfo);
    return writeInfo;
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupItem(BackupItem backupItem)
  {
    Future<WriteInfo, VfsError> writeInfo = super.writeBackupItem(backupItem).awaitUninterruptibly();
    itemWritten(backupItem, writeInfo);
    return writeInfo;
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupItem(BackupItem backupItem)
  {
    Future<WriteInfo, VfsError> writeInfo = super.overwriteBackupItem(backupItem).awaitUninterruptibly();
    itemWritten(backupItem, writeInfo);
    return writeInfo;
  }

  /**
   * Counts the contents really written, not those the store already had.
   */
  @Override
  public Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor) throws Exception
  {
    Future<WriteInfo, VfsError> writeInfo = super.writeDigest(contentAccessor).awaitUninterruptibly();
    // A digest the store already holds writes zero bytes, so only contents actually written are
    // counted.
    if (writeInfo.isSuccess() && writeInfo.getNow().getWrittenLength() > 0)
    {
      mScanStatistics.incrementDigests();
    }
    return writeInfo;
  }

  @Override
  public Future<WriteInfo, VfsError> delete(BackupItemId backupItemId)
  {
    Future<WriteInfo, VfsError> writeInfo = super.delete(backupItemId).awaitUninterruptibly();
    // Only a delete that removed something counts. It counts as an account or an item deletion by
    // isAccount, and in both cases marks the account modified.
    if (writeInfo.isSuccess() && writeInfo.getNow().getWrittenLength() > 0)
    {
      if (backupItemId.isAccount())
      {
        mScanStatistics.incrementDeletedAccounts();
      }
      else
      {
        mScanStatistics.incrementDeletedItems();
      }
      synchronized (mModifiedAccounts)
      {
        mModifiedAccounts.add(backupItemId.getAccountId().getId());
      }
    }
    return writeInfo;
  }

  /**
   * Result, version and rate (update also stamps lastUpdate) are set first so that the persisted
   * statistics carry them; the false flag stores them under the normal-scan keys.
   */
  public Future<WriteInfo, VfsError> writeScanStatistics(String status)
  {
    mScanStatistics.setScanResult(false, status);
    mScanStatistics.setLastZimbraVersion(ZimbraVersion.current.toString());
    mScanStatistics.update();
    return writeScanStatistics(mScanStatistics);
  }

  /**
   * Same sequence, but true stores the date and status under the deep-scan keys.
   */
  public Future<WriteInfo, VfsError> writeDeepScanStatistics(String status)
  {
    mScanStatistics.setScanResult(true, status);
    mScanStatistics.setLastZimbraVersion(ZimbraVersion.current.toString());
    mScanStatistics.update();
    return writeScanStatistics(mScanStatistics);
  }
}
