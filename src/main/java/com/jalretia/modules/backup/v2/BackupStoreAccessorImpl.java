/*
 * Implements the backup store accessor by forwarding each write, purge and delete to one
 * BackupStore while reporting changes to the inherited listener aggregator. Account writes and
 * overwrites block until the store finishes and report NEW or UPDATE only on success. Item writes,
 * digest writes, item, account and digest purges, and delete report their event before the store
 * is even asked, whatever the outcome. Statistics, server-config, mailbox-index and sequence-free
 * account writes, server-config purges and remove report nothing.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collections;
import java.util.Iterator;

import com.tordara.jalretia.lib.WriteInfo;

import org.openzal.zal.ZimbraId;

public class BackupStoreAccessorImpl extends BackupStoreReadOnlyAccessorImpl implements BackupStoreAccessor
{
  /**
   * The same store handed to the superclass, kept here so the write operations can reach it.
   */
  private final BackupStore mStore;

  public BackupStoreAccessorImpl(
      BackupStore store,
      ActivityManager activityManager
  )
  {
    super(store, activityManager);
    mStore = store;
  }

  BackupStore getStore()
  {
    return mStore;
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupAccount(
      BackupAccount backupAccount
  )
  {
    Future<WriteInfo, VfsError> writeInfo = mStore.writeAccount(backupAccount.getMetadata(), backupAccount.getId().getAccountId());
    // Because handleAccountWrite waits on the future, this method returns only after the write has
    // finished.
    return handleAccountWrite(backupAccount, writeInfo);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupAccount(
      BackupAccount backupAccount
  )
  {
    Future<WriteInfo, VfsError> writeInfo = mStore.overwriteAccount(backupAccount.getMetadata(), backupAccount.getId().getAccountId());
    return handleAccountWrite(backupAccount, writeInfo);
  }


  /**
   * Shared by write and overwrite; it hands back the same future, already completed, so callers
   * can read its value without waiting.
   */
  private Future<WriteInfo, VfsError> handleAccountWrite(BackupAccount backupAccount, Future<WriteInfo, VfsError> writeInfo)
  {
    // The write is awaited first, and an account event fires only if it succeeded. A write that
    // has failed sends no NEW or UPDATE.
    writeInfo.awaitUninterruptibly();
    if (writeInfo.isSuccess()) {
      // This second wait returns at once since the future is already done; isNew() then picks the
      // event, true giving NEW and false UPDATE.
      if (writeInfo.awaitUninterruptibly().getNow().isNew()) {
        this.mStoreListenerAggregator.handleAccountEvent(StoreEvent.NEW, backupAccount.getId().getAccountId());

      } else {
        this.mStoreListenerAggregator.handleAccountEvent(StoreEvent.UPDATE, backupAccount.getId().getAccountId());

      }
    }
    return writeInfo;
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupAccountIgnoreSequence(
      BackupAccount backupAccount
  )
  {
    // The sequence map is emptied on a clone rather than on the account's own metadata, and no
    // listener event fires for this write.
    Metadata metadata = backupAccount.getMetadata().clone();
    metadata.setSequenceMap(Collections.emptyMap());
    return mStore.writeAccount(metadata, backupAccount.getId().getAccountId());
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupItem(
      BackupItem backupItem
  )
  {
    // NEW is reported before the write starts and even if it later fails; overwriteBackupItem
    // reports NEW too, never UPDATE.
    this.mStoreListenerAggregator.handleItemEvent(StoreEvent.NEW, backupItem.getId());
    return mStore.writeItem(backupItem.getMetadata(), backupItem.getId());
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupItem(
      BackupItem backupItem
  )
  {
    this.mStoreListenerAggregator.handleItemEvent(StoreEvent.NEW, backupItem.getId());
    return mStore.overwriteItem(backupItem.getMetadata(), backupItem.getId());
  }

  @Override
  public Future<WriteInfo, VfsError> writeDigest(
      ContentAccessor contentAccessor
  ) throws Exception
  {
    // The digest event goes out before writeDigest runs, so it is sent even when the store call
    // throws.
    this.mStoreListenerAggregator.handleDigestEvent(StoreEvent.NEW, contentAccessor.getDigest());
    return mStore.writeDigest(contentAccessor);
  }

  @Override
  public Future<WriteInfo, VfsError> writeScanStatistics(
      ScanStatistics statistics
  )
  {
    // Scan and purge statistics use an id built from the container type alone, whereas account
    // scan statistics add the account id and server configs add the clock.
    return mStore.writeContainer(new BackupContainerId(BackupContainerType.SCAN_STATISTICS),
                                 statistics.getStatistics()
    );
  }

  @Override
  public Future<WriteInfo, VfsError> writePurgeStatistics(
      PurgeStatistics statistics
  )
  {
    return mStore.writeContainer(new BackupContainerId(BackupContainerType.PURGE_STATISTICS),
                                 statistics.getStatistics()
    );
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupAccount(
      ZimbraId accountId
  )
  {
    this.mStoreListenerAggregator.handleAccountEvent(StoreEvent.PURGE, accountId);
    return mStore.purgeAccount(accountId);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupItem(
      BackupItemId backupItemId
  )
  {
    this.mStoreListenerAggregator.handleItemEvent(StoreEvent.PURGE, backupItemId);
    return mStore.purgeItem(backupItemId);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeDigest(
      String digest
  )
  {
    this.mStoreListenerAggregator.handleDigestEvent(StoreEvent.PURGE, digest);
    return mStore.purgeDigest(digest);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeServerConfiguration(
      String key
  )
  {
    // Unlike the account, item and digest purges, no listener event is sent for server
    // configurations.
    return mStore.purgeServerConfiguration(key);
  }

  @Override
  public Future<WriteInfo, VfsError> writeAccountScanStatistics(
      ZimbraId accountId, ScanAccountStatistics statistics
  )
  {
    return mStore.writeContainer(new BackupContainerId(accountId, BackupContainerType.ACCOUNT_SCAN_STATISTICS),
                                 statistics.getStatistics()
    );
  }

  @Override
  public Future<WriteInfo, VfsError> writeServerConfig(
      long clock, ServerConfig serverConfig
  )
  {
    Container container = serverConfig.getContainer();
    // The clock value is passed into the container id together with the SERVER_CONFIG type.
    return mStore.writeContainer(new BackupContainerId(clock, BackupContainerType.SERVER_CONFIG), container);
  }

  @Override
  public Future<WriteInfo, VfsError> writeMailboxIndex(final ZimbraId accountId, Directory directoryIndex)
  {
    // The store takes the directory first and the account id second, the reverse of this method's
    // parameters.
    return mStore.writeMailboxIndex(directoryIndex, accountId);
  }

  @Override
  public boolean canWriteServerConfig()
  {
    return mStore.canWriteServerConfig();
  }

  @Override
  public boolean canWriteStatistics()
  {
    return mStore.canWriteStatistics();
  }


  @Override
  public Future<WriteInfo, VfsError> delete(BackupItemId backupItemId) {
    // The DELETE event fires before the store delete, even if that delete later fails.
    this.mStoreListenerAggregator.handleItemEvent(StoreEvent.DELETE, backupItemId);
    return mStore.delete(backupItemId);
  }

  @Override
  public Future<Boolean, VfsError> initialize() {
    return mStore.initialize();
  }

  @Override
  public Future<Null, VfsError> remove(BackupItemId backupItemId) {
    // An id that denotes a whole account is removed by account id, any other as a single item;
    // neither path sends a listener event, unlike delete.
    if (backupItemId.isAccount()) {
      return mStore.remove(backupItemId.getAccountId());

    } else {
      return mStore.remove(backupItemId);
    }
  }

  @Override
  public boolean canIterateDeletedItems(ZimbraId accountId, SequenceMap sequenceMap, ExceptionReceiver exceptionReceiver) {
    // Deleted-item queries go straight to the store without any listener involvement.
    return mStore.canIterateDeletedItems(accountId, sequenceMap, exceptionReceiver);
  }

  @Override
  public Iterator<BackupItemId> iterateDeletedItemsSince(ZimbraId accountId, SequenceMap sequenceMap, ExceptionReceiver exceptionReceiver) {
    return mStore.iterateDeletedItemsSince(accountId, sequenceMap, exceptionReceiver);
  }

}
