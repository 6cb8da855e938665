/*
 * Presents another BackupStoreReadOnlyAccessor through the same interface. Each visit, read,
 * statistics and capability call is forwarded to the wrapped instance with unchanged arguments,
 * and its result or exception is returned as is. The wrapper keeps no state beyond that one
 * reference. Caching, threading and not-found handling therefore all belong to the wrapped
 * accessor, while the listener methods stop at the wrapper.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.PurgeStatistics;
import com.jalretia.modules.backup.v2.ScanAccountStatistics;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.modules.backup.v2.ServerConfig;
import com.jalretia.modules.backup.v2.StoreInfo;
import com.jalretia.modules.backup.v2.StoreListener;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

/**
 * Wraps a read-only backup store accessor, delegating every read operation to it.
 * Listener registration is not supported.
 */
public class BackupStoreReadOnlyAccessorWrapper implements BackupStoreReadOnlyAccessor
{

  /**
   * This is the only state. The constructor sets it and nothing replaces it; a null value first
   * shows up as a NullPointerException on the first forwarded call.
   */
  private final BackupStoreReadOnlyAccessor mStoreAccessor;

  @Override
  public void visitAccountById(
      BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, ZimbraId accountId
  )
  {
    mStoreAccessor.visitAccountById(visitor, exceptionReceiver, dateSelector, accountId);
  }

  @Override
  public void visitAccountByIdIgnoreNotFound(
      BackupAccountVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId
  )
  {
    // This method forwards the same way as visitAccountById, so any difference in not-found
    // handling comes from the wrapped accessor.
    mStoreAccessor
        .visitAccountByIdIgnoreNotFound(visitor, exceptionReceiver, dateSelector, accountId);
  }

  @Override
  public void visitAccountByMailboxId(
      BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, int mailboxId
  )
  {
    // The numeric mailbox id is passed through without being turned into an account id here.
    mStoreAccessor.visitAccountByMailboxId(visitor, exceptionReceiver, dateSelector, mailboxId);
  }

  @Override
  public void visitAccounts(
      BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupAccount> metadataFilter
  )
  {
    mStoreAccessor.visitAccounts(visitor, exceptionReceiver, dateSelector, metadataFilter);
  }

  @Override
  public void visitItemById(
      BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, BackupItemId itemId
  )
  {
    mStoreAccessor.visitItemById(visitor, exceptionReceiver, dateSelector, itemId);
  }

  @Override
  public void visitItemByIdIgnoreNotFound(
      BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      BackupItemId itemId
  ) throws UnableToFindAccountInPathError
  {
    // The checked UnableToFindAccountInPathError declared here reaches the caller unchanged from
    // the wrapped accessor.
    mStoreAccessor.visitItemByIdIgnoreNotFound(visitor, exceptionReceiver, dateSelector, itemId);
  }

  @Override
  public void visitMultiDumpsterItems(
      BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> metadataFilter, ZimbraId accountId,
      int itemThreadsCount
  )
  {
    // itemThreadsCount is handed over as is; any parallel visiting is done by the wrapped
    // accessor.
    mStoreAccessor.visitMultiDumpsterItems(visitor, exceptionReceiver, dateSelector, metadataFilter,
        accountId, itemThreadsCount);
  }

  @Override
  public void visitItems(
      BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> metadataFilter,
      ZimbraId accountId
  )
  {
    mStoreAccessor.visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId);
  }

  @Override
  public void visitItemsSkipDeleted(
      BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> metadataFilter, ZimbraId accountId
  )
  {
    mStoreAccessor
        .visitItemsSkipDeleted(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId);
  }

  @Override
  public void visitModifiedItems(
      BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> metadataFilter,
      ZimbraId accountId, SequenceMap sequence
  )
  {
    // The SequenceMap comes from the caller and goes through untouched, so the caller picks the
    // cut-off for modified items and the wrapped accessor applies it.
    mStoreAccessor
        .visitModifiedItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId,
            sequence);
  }

  @Override
  public void visitMultiAccounts(
      BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupAccount> metadataFilter, int threadsCount
  )
  {
    mStoreAccessor.visitMultiAccounts(visitor, exceptionReceiver, dateSelector, metadataFilter,
        threadsCount);
  }

  @Override
  public void visitModifiedMultiItems(
      BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> metadataFilter,
      ZimbraId accountId, SequenceMap sequence, int threadsCount
  )
  {
    mStoreAccessor
        .visitModifiedMultiItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId,
            sequence, threadsCount);
  }

  @Override
  public void visitMultiItems(
      BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> metadataFilter,
      ZimbraId accountId, int threadsCount
  )
  {
    mStoreAccessor.visitMultiItems(visitor, exceptionReceiver, dateSelector, metadataFilter,
        accountId, threadsCount);
  }

  @Override
  public void check(CheckType ...checkType) throws OperationBlockingError
  {
    // The varargs array is forwarded as a single array. The wrapped check therefore gets the same
    // CheckType entries in the same order, including an empty array when called with no arguments.
    mStoreAccessor.check(checkType);
  }

  @Override
  public List<String> getServerConfigurationsList(long clock)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.getServerConfigurationsList(clock);
  }

  @Override
  public ScanStatistics readScanStatistics()
  {
    return mStoreAccessor.readScanStatistics();
  }

  @Override
  public ScanAccountStatistics readAccountScanStatistics(ZimbraId id)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAccountScanStatistics(id);
  }

  @Override
  public ServerConfig readServerConfigurations(long clock)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readServerConfigurations(clock);
  }

  @Override
  public Iterator<ServerConfig> readAllServerConfigurations(
      ExceptionReceiver exceptionReceiver
  ) throws ExecutionException, InterruptedException
  {
    // Both readAllServerConfigurations overloads forward to the matching overload. The returned
    // iterator is the wrapped accessor's own, so iterating it reads from that store.
    return mStoreAccessor.readAllServerConfigurations(exceptionReceiver);
  }

  @Override
  public Iterator<ServerConfig> readAllServerConfigurations(
      List<String> domains, List<String> cosIdList
  ) throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAllServerConfigurations(domains, cosIdList);
  }

  @Override
  public boolean canReadAccountScanStatistics()
  {
    // The can-read queries are forwarded as well, so a caller that checks before reading sees the
    // wrapped store's answers.
    return mStoreAccessor.canReadAccountScanStatistics();
  }

  @Override
  public boolean canReadScanStatistics()
  {
    return mStoreAccessor.canReadScanStatistics();
  }

  @Override
  public boolean canReadServerConfigurations()
  {
    return mStoreAccessor.canReadServerConfigurations();
  }

  @Override
  public String toString()
  {
    // Log lines that print this object show the wrapped store's description, not the wrapper's.
    return mStoreAccessor.toString();
  }

  public BackupStoreReadOnlyAccessorWrapper(BackupStoreReadOnlyAccessor storeAccessor)
  {
    this.mStoreAccessor = storeAccessor;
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
  public StoreInfo getInfo()
  {
    return mStoreAccessor.getInfo();
  }

  @Override
  public PurgeStatistics readPurgeStatistics() throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readPurgeStatistics();
  }

  @Override
  public int countLocalActiveAccounts() throws OperationBlockingError
  {
    return mStoreAccessor.countLocalActiveAccounts();
  }

  @Override
  public void registerListener(StoreListener storeListener)
  {
    // The argument is ignored, so no listener reaches the wrapped store through this object.
    throw new UnsupportedOperationException();
  }

  @Override
  public void unregisterListener(StoreListener storeListener)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean canIterateDeletedItems(
      ZimbraId account, SequenceMap sequenceMap, ExceptionReceiver exceptionReceiver
  )
  {
    // canIterateDeletedItems and iterateDeletedItemsSince take the same account, SequenceMap and
    // receiver, and both forward them unchanged.
    return mStoreAccessor.canIterateDeletedItems(account,sequenceMap,exceptionReceiver);
  }

  @Override
  public Iterator<BackupItemId> iterateDeletedItemsSince(
      ZimbraId accountId, SequenceMap sequenceMap, ExceptionReceiver exceptionReceiver
  )
  {
    return mStoreAccessor.iterateDeletedItemsSince(accountId,sequenceMap,exceptionReceiver);
  }

    @Override
  public File getDigestFile(String digestString)
  {
    // The digest file is resolved by the wrapped accessor.
    return mStoreAccessor.getDigestFile(digestString);
  }

  @Override
  public ZxVFS getBlobsVFS()
  {
    return mStoreAccessor.getBlobsVFS();
  }

  @Override
  public void invalidateCache()
  {
    // Invalidation is forwarded, so the cache that gets cleared is the wrapped accessor's.
    mStoreAccessor.invalidateCache();
  }
}
