/*
 * Declares read-only access to a backup store in terms of raw Metadata and VFS objects. Server
 * configuration reads return a Future that completes with either the data or a VfsError. Visit
 * methods hand each Metadata to a MetadataVisitor and pass problems to an ExceptionReceiver rather
 * than throwing. Locking, digest files, the blob VFS and the root Directory expose the storage
 * underneath.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.filters.FilterPassAll;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.openzal.zal.Pair;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

public interface BackupStoreReadOnly
{
  /**
   * Failure is signalled by throwing OperationBlockingError. The varargs array is marked non-null,
   * but a call with no CheckType values passes an empty array.
   */
  void check(@Nonnull CheckType... checkers) throws OperationBlockingError;

  Future<List<String>, VfsError> getServerConfigurationsList(long since);

  Future<Container, VfsError> readContainer(BackupContainerId containerId);

  /**
   * Each element pairs a Long with the Container read for it. This overload reports problems to
   * the receiver.
   */
  Future<Iterator<Pair<Long, Container>>, VfsError> readAllServerConfigurations(ExceptionReceiver receiver);

  /**
   * Narrows the same read with two lists of server ids instead of taking an error receiver.
   */
  Future<Iterator<Pair<Long, Container>>, VfsError> readAllServerConfigurations(
      List<String> localServerIds,
      List<String> excludedServerIds
  );

  Iterator<BackupItemId> iterateDeletedItemsSince(ZimbraId accountId, SequenceMap map, ExceptionReceiver toReceiveErrors);

  /**
   * Takes the same arguments as iterateDeletedItemsSince, so a caller can ask first and then
   * iterate with identical values.
   */
  boolean canIterateDeletedItems(ZimbraId accountId, SequenceMap map, ExceptionReceiver toReceiveErrors);

  void visitAccountByIdIgnoreNotFound(MetadataVisitor visitor, ExceptionReceiver errorReceiver, DateSelector selector, ZimbraId accountId);

  void visitAccountById(MetadataVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector, ZimbraId itemId);

  void visitAccounts(MetadataVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<Metadata> filter);

  void visitItemById(MetadataVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, BackupItemId itemId);

  /**
   * The only visit method here that declares a checked exception, so callers must handle
   * UnableToFindAccountInPathError.
   */
  void visitItemByIdIgnoreNotFound(MetadataVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, BackupItemId itemId) throws UnableToFindAccountInPathError;

  void visitItems(MetadataVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<Metadata> filter, ZimbraId accountZimbraId);

  void visitItemsSkipDeleted(MetadataVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<Metadata> filter, ZimbraId accountZimbraId);

  /**
   * The filter is typed as FilterPassAll rather than Filter. The SequenceMap gives the sequences
   * to compare against.
   */
  void visitModifiedItems(MetadataVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, FilterPassAll<Metadata> filter, ZimbraId accountZimbraId, SequenceMap sinceSequences);

  void visitDumpsterItems(MetadataVisitor visitor, ExceptionReceiver pExceptionReceiver, DateSelector pDateSelector, Filter<Metadata> pFilter, ZimbraId pId);

  boolean isLocked(BackupItemId backupItemId);

  /**
   * There are two lock overloads: one for a single backup item, one for a whole account.
   */
  BackupLock lock(BackupItemId backupItemId);

  BackupLock lock(ZimbraId pAccountId);

  File getDigestFile(String digest);

  boolean canReadAccountScanStatistics();

  boolean canReadStatistics();

  boolean canReadServerConfigurations();

  String getName();

  ZxVFS getBlobsVFS();

  Directory getRoot();

  int countLocalAccounts() throws OperationBlockingError;

  StoreInfo getInfo();

  void invalidateCache();
}
