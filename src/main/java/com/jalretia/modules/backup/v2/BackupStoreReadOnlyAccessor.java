/*
 * Declares read-only backup-store access in terms of typed objects. Visitors receive BackupAccount
 * and BackupItem values, filters are typed on those, and server configurations come back as
 * ServerConfig. The server configuration reads return plain values and declare ExecutionException
 * and InterruptedException instead of returning a Future, so callers must handle both checked
 * exceptions. The Multi visit variants add an int maxItemsCount, and store listeners can be
 * registered and unregistered.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

public interface BackupStoreReadOnlyAccessor
{
  void visitAccountById(BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector, ZimbraId accountId);

  /**
   * Same arguments as visitAccountById; the name marks this as the variant that tolerates a
   * missing account.
   */
  void visitAccountByIdIgnoreNotFound(BackupAccountVisitor backupAccountVisitor,
                                      ExceptionReceiver errorReceiver,
                                      DateSelector dateSelector,
                                      ZimbraId id);

  /**
   * The only account lookup keyed by an int mailbox id instead of a ZimbraId.
   */
  void visitAccountByMailboxId(BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector, int mailboxId);

  void visitAccounts(BackupAccountVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<BackupAccount> filter);

  /**
   * maxItemsCount is a plain int, so the signature accepts zero or negative counts.
   */
  void visitMultiAccounts(
      BackupAccountVisitor visitor,
      ExceptionReceiver errorReceiver,
      DateSelector dateSelector,
      Filter<BackupAccount> filter,
      int maxItemsCount
  );

  void visitItemById(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, BackupItemId type);

  /**
   * Unlike visitItemById, this declares UnableToFindAccountInPathError, which callers must catch
   * or propagate.
   */
  void visitItemByIdIgnoreNotFound(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, BackupItemId type) throws UnableToFindAccountInPathError;

  void visitItems(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<BackupItem> filter, ZimbraId accountId);

  void visitMultiItems(
      BackupItemVisitor visitor,
      ExceptionReceiver errorReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> filter,
      ZimbraId accountId,
      int maxItemsCount
  );

  void visitItemsSkipDeleted(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<BackupItem> filter, ZimbraId accountId);

  /**
   * The SequenceMap supplies the starting sequences. visitModifiedMultiItems below takes the same
   * arguments plus maxItemsCount.
   */
  void visitModifiedItems(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<BackupItem> filter, ZimbraId accountId, SequenceMap sinceSequences);

  void visitModifiedMultiItems(
      BackupItemVisitor visitor,
      ExceptionReceiver errorReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> filter,
      ZimbraId accountId,
      SequenceMap sinceSequences,
      int maxItemsCount
  );

  /**
   * Dumpster items can only be visited through this Multi form, so a maxItemsCount is always
   * supplied.
   */
  void visitMultiDumpsterItems(
      BackupItemVisitor visitor,
      ExceptionReceiver errorReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> filter,
      ZimbraId accountId,
      int maxItemsCount
  );

  void check(CheckType... checkers) throws OperationBlockingError;

  List<String> getServerConfigurationsList(long since) throws ExecutionException, InterruptedException;

  /**
   * Declares no checked exceptions, while readAccountScanStatistics below declares
   * ExecutionException and InterruptedException.
   */
  ScanStatistics readScanStatistics();

  ScanAccountStatistics readAccountScanStatistics(ZimbraId accountId) throws ExecutionException, InterruptedException;

  boolean canReadAccountScanStatistics();

  boolean canReadScanStatistics();

  boolean canReadServerConfigurations();

  String getName();

  /**
   * The long timestamp selects a single ServerConfig. The readAllServerConfigurations overloads
   * return an iterator of them instead.
   */
  ServerConfig readServerConfigurations(long timestamp) throws ExecutionException, InterruptedException;

  Iterator<ServerConfig> readAllServerConfigurations(ExceptionReceiver receiver)
  throws ExecutionException, InterruptedException;

  Iterator<ServerConfig> readAllServerConfigurations(List<String> localServerIds, List<String> excludedServerIds)
  throws ExecutionException, InterruptedException;

  Directory getRoot();

  StoreInfo getInfo();

  PurgeStatistics readPurgeStatistics() throws ExecutionException, InterruptedException;

  /**
   * Counts active local accounts and may throw OperationBlockingError, like check.
   */
  int countLocalActiveAccounts() throws OperationBlockingError;

  /**
   * Takes a StoreListener and has a matching unregisterListener below.
   */
  void registerListener(StoreListener msgStoreListener);

  void unregisterListener(StoreListener msgStoreListener);

  /**
   * Takes the same arguments as iterateDeletedItemsSince, so the capability can be tested before
   * iterating.
   */
  boolean canIterateDeletedItems(ZimbraId accountId, SequenceMap map, ExceptionReceiver toReceiveErrors);

  Iterator<BackupItemId> iterateDeletedItemsSince(ZimbraId accountId, SequenceMap map, ExceptionReceiver toReceiveErrors);

  File getDigestFile(String digest);

  ZxVFS getBlobsVFS();

  void invalidateCache();
}
