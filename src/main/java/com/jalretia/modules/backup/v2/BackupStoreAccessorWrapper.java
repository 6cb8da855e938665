/*
 * Provides an abstract base that forwards every accessor call it defines, read and write, to one
 * wrapped BackupStoreAccessor, passing arguments in the same order and returning the wrapped
 * result or future untouched. Subclasses override only the calls they need to change and can call
 * super to reach the wrapped accessor. The wrapper keeps no state besides the wrapped accessor,
 * adds no locking and sends no listener events, so any events, blocking or errors come from the
 * accessor underneath.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import com.tordara.jalretia.lib.WriteInfo;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

/**
 * Declared abstract, so it is used only through a subclass that picks which calls to intercept.
 */
public abstract class BackupStoreAccessorWrapper implements BackupStoreAccessor
{
  /**
   * Set once in the constructor and never reassigned; a null here is not checked and would fail
   * only on the first forwarded call.
   */
  private final BackupStoreAccessor mStoreAccessor;

  public BackupStoreAccessorWrapper(BackupStoreAccessor storeAccessor)
  {
    mStoreAccessor = storeAccessor;
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupAccount(
      BackupAccount backupAccount
  )
  {
    // When the wrapped accessor is BackupStoreAccessorImpl, this call blocks until the account
    // write completes, since that class waits on the future before returning it.
    return mStoreAccessor.writeBackupAccount(backupAccount);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupAccount(
      BackupAccount backupAccount
  )
  {
    return mStoreAccessor.overwriteBackupAccount(backupAccount);
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupAccountIgnoreSequence(
      BackupAccount backupAccount
  )
  {
    // Clearing the sequence map, if any, is done by the wrapped accessor; the account is passed on
    // as received.
    return mStoreAccessor.writeBackupAccountIgnoreSequence(backupAccount);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeDigest(
      String digest
  )
  {
    // Any PURGE event is sent by the wrapped accessor; a subclass overriding this method without
    // calling super also suppresses it.
    return mStoreAccessor.purgeDigest(digest);
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupItem(BackupItem backupItem)
  {
    // With BackupStoreAccessorImpl underneath, the NEW item event is sent inside this forwarded
    // call, so a subclass that runs code before super acts before that event.
    return mStoreAccessor.writeBackupItem(backupItem);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupItem(
      BackupItem backupItem
  )
  {
    return mStoreAccessor.overwriteBackupItem(backupItem);
  }

  @Override
  public void visitItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> metadataFilter,
      ZimbraId accountId
  )
  {
    // All five arguments keep their order; the filter and date selector are applied, if at all, by
    // the wrapped accessor.
    mStoreAccessor.visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId);
  }

  @Override
  public void visitMultiDumpsterItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> metadataFilter,
      ZimbraId accountId,
      int itemThreadsCount
  )
  {
    // itemThreadsCount is passed through unchanged; the wrapper adds no threads or synchronisation
    // of its own, so visitor thread safety depends on the wrapped accessor.
    mStoreAccessor.visitMultiDumpsterItems(
      visitor,
      exceptionReceiver,
      dateSelector,
      metadataFilter,
      accountId,
      itemThreadsCount
    );
  }

  @Override
  public void visitItemsSkipDeleted(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> metadataFilter,
      ZimbraId accountId
  )
  {
    mStoreAccessor.visitItemsSkipDeleted(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId);
  }

  @Override
  public void visitModifiedItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> metadataFilter,
      ZimbraId accountId, SequenceMap moreRecentThan
  )
  {
    // moreRecentThan is forwarded as the last argument, after accountId, matching the interface
    // order.
    mStoreAccessor.visitModifiedItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId, moreRecentThan);
  }

  @Override
  public void visitMultiAccounts(
      BackupAccountVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupAccount> metadataFilter,
      int threadsCount
  )
  {
    // threadsCount is forwarded unchanged; no account-level filtering happens at this layer.
    mStoreAccessor.visitMultiAccounts(visitor, exceptionReceiver, dateSelector, metadataFilter, threadsCount);
  }

  @Override
  public void visitModifiedMultiItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> metadataFilter,
      ZimbraId accountId,
      SequenceMap moreRecentThan,
      int threadsCount
  )
  {
    mStoreAccessor.visitModifiedMultiItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId, moreRecentThan, threadsCount);
  }

  @Override
  public void visitMultiItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> metadataFilter,
      ZimbraId accountId,
      int itemThreadsCount
  )
  {
    // Same forwarding as visitMultiDumpsterItems, but to the plain multi-item visit.
    mStoreAccessor.visitMultiItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId, itemThreadsCount);
  }

  @Override
  public boolean canWriteStatistics()
  {
    return mStoreAccessor.canWriteStatistics();
  }

  @Override
  public Future<Boolean, VfsError> initialize()
  {
    return mStoreAccessor.initialize();
  }

  @Override
  public StoreInfo getInfo()
  {
    return mStoreAccessor.getInfo();
  }

  @Override
  public PurgeStatistics readPurgeStatistics() throws ExecutionException, InterruptedException
  {
    // ExecutionException and InterruptedException from the read propagate unchanged; nothing is
    // caught or retried here.
    return mStoreAccessor.readPurgeStatistics();
  }

  @Override
  public Future<WriteInfo, VfsError> purgeServerConfiguration(String key)
  {
    return mStoreAccessor.purgeServerConfiguration(key);
  }

  @Override
  public Future<WriteInfo, VfsError> writeScanStatistics(
      ScanStatistics statistics
  )
  {
    return mStoreAccessor.writeScanStatistics(statistics);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupItem(
      BackupItemId backupItemId
  )
  {
    return mStoreAccessor.purgeBackupItem(backupItemId);
  }

  @Override
  public Future<WriteInfo, VfsError> writePurgeStatistics(
      PurgeStatistics statistics
  )
  {
    return mStoreAccessor.writePurgeStatistics(statistics);
  }

  @Override
  public ScanAccountStatistics readAccountScanStatistics(ZimbraId accountId) throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAccountScanStatistics(accountId);
  }

  @Override
  public boolean canReadScanStatistics()
  {
    return mStoreAccessor.canReadScanStatistics();
  }

  @Override
  public boolean canReadAccountScanStatistics()
  {
    return mStoreAccessor.canReadAccountScanStatistics();
  }

  @Override
  public void check(CheckType... checkTypes) throws OperationBlockingError
  {
    // The varargs array is passed as is, so a call with no check types forwards an empty array,
    // and any OperationBlockingError propagates to the caller.
    mStoreAccessor.check(checkTypes);
  }

  @Override
  public ScanStatistics readScanStatistics()
  {
    return mStoreAccessor.readScanStatistics();
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupAccount(
      ZimbraId accountId
  )
  {
    return mStoreAccessor.purgeBackupAccount(accountId);
  }

  @Override
  public void visitAccounts(
      BackupAccountVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupAccount> metadataFilter
  )
  {
    mStoreAccessor.visitAccounts(visitor, exceptionReceiver, dateSelector, metadataFilter);
  }

  @Override
  public void visitAccountByIdIgnoreNotFound(
      BackupAccountVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId
  )
  {
    // Ignoring a missing account is left entirely to the wrapped accessor.
    mStoreAccessor.visitAccountByIdIgnoreNotFound(visitor, exceptionReceiver, dateSelector, accountId);
  }

  @Override
  public void visitAccountByMailboxId(BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector, int mailboxId)
  {
    // mailboxId is an int here, while the other account visits take a ZimbraId.
    mStoreAccessor.visitAccountByMailboxId(visitor, exceptionReceiver, dateSelector, mailboxId);
  }

  @Override
  public ServerConfig readServerConfigurations(long clock) throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readServerConfigurations(clock);
  }

  @Override
  public Future<WriteInfo, VfsError> writeAccountScanStatistics(
      ZimbraId accountId, ScanAccountStatistics statistics
  )
  {
    return mStoreAccessor.writeAccountScanStatistics(accountId, statistics);
  }

  @Override
  public void visitItemByIdIgnoreNotFound(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      BackupItemId itemId
  ) throws UnableToFindAccountInPathError
  {
    // Of the two item-by-id visits, only this not-found-tolerant one declares
    // UnableToFindAccountInPathError, which passes through to the caller.
    mStoreAccessor.visitItemByIdIgnoreNotFound(visitor, exceptionReceiver, dateSelector, itemId);
  }

  @Override
  public void visitItemById(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      BackupItemId itemId
  )
  {
    mStoreAccessor.visitItemById(visitor, exceptionReceiver, dateSelector, itemId);
  }

  @Override
  public void visitAccountById(
      BackupAccountVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId usedAccountId
  )
  {
    mStoreAccessor.visitAccountById(visitor, exceptionReceiver, dateSelector, usedAccountId);
  }

  @Override
  public Future<WriteInfo, VfsError> writeDigest(
      ContentAccessor contentAccessor
  ) throws Exception
  {
    // Declares Exception like the interface, so anything the wrapped writeDigest throws, checked
    // exceptions included, reaches the caller unchanged.
    return mStoreAccessor.writeDigest(contentAccessor);
  }

  @Override
  public boolean canWriteServerConfig()
  {
    return mStoreAccessor.canWriteServerConfig();
  }

  @Override
  public Future<WriteInfo, VfsError> writeServerConfig(
      long clock, ServerConfig serverConfig
  )
  {
    return mStoreAccessor.writeServerConfig(clock, serverConfig);
  }

  @Override
  public Iterator<ServerConfig> readAllServerConfigurations(ExceptionReceiver receiver) throws ExecutionException, InterruptedException
  {
    // Both overloads forward to the overload of the same shape, so a subclass must override each
    // one to intercept all server-config reads.
    return mStoreAccessor.readAllServerConfigurations(receiver);
  }

  @Override
  public Iterator<ServerConfig> readAllServerConfigurations(List<String> domains, List<String> cosIdList) throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAllServerConfigurations(domains, cosIdList);
  }

  @Override
  public List<String> getServerConfigurationsList(long clock) throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.getServerConfigurationsList(clock);
  }

  @Override
  public Future<WriteInfo, VfsError> delete(BackupItemId backupItemId)
  {
    // delete returns a WriteInfo future while remove returns Null; with BackupStoreAccessorImpl
    // underneath, only delete sends a DELETE event.
    return mStoreAccessor.delete(backupItemId);
  }

  @Override
  public boolean canReadServerConfigurations()
  {
    return mStoreAccessor.canReadServerConfigurations();
  }

  @Override
  public String getName()
  {
    return mStoreAccessor.getName();
  }

  @Override
  public Directory getRoot()
  {
    return mStoreAccessor.getRoot();
  }

  @Override
  public int countLocalActiveAccounts() throws OperationBlockingError
  {
    return mStoreAccessor.countLocalActiveAccounts();
  }

  @Override
  public boolean canIterateDeletedItems(ZimbraId accountId, SequenceMap sequenceMap, ExceptionReceiver exceptionReceiver) {
    return mStoreAccessor.canIterateDeletedItems(accountId, sequenceMap, exceptionReceiver);
  }

  @Override
  public Iterator<BackupItemId> iterateDeletedItemsSince(ZimbraId accountId, SequenceMap sequenceMap, ExceptionReceiver exceptionReceiver) {
    return mStoreAccessor.iterateDeletedItemsSince(accountId, sequenceMap, exceptionReceiver);
  }

  @Override
  public Future<Null, VfsError> remove(BackupItemId id) {
    return mStoreAccessor.remove(id);
  }

  @Override
  public Future<WriteInfo, VfsError> writeMailboxIndex(final ZimbraId id, Directory directoryMailboxIndex) {
    // The id comes before the directory here; BackupStoreAccessorImpl swaps them when calling the
    // store.
    return mStoreAccessor.writeMailboxIndex(id, directoryMailboxIndex);
  }

  @Override
  public File getDigestFile(String digest) {
    // Returns the wrapped accessor's File object directly, so later operations on it bypass any
    // subclass interception.
    return mStoreAccessor.getDigestFile(digest);
  }

  @Override
  public ZxVFS getBlobsVFS() {
    // The VFS object likewise comes straight from the wrapped accessor.
    return mStoreAccessor.getBlobsVFS();
  }

  @Override
  public void invalidateCache() {
    // The wrapper holds no cache of its own, so only the wrapped accessor's cache, if any, is
    // affected.
    mStoreAccessor.invalidateCache();
  }
}
