/*
 * Verifies that an item's parent folder exists in the backup store, and remembers the parent ids
 * that have passed. checkParent visits the parent by id with a folder visitor across all dates and
 * collects failures in the shared exception receiver. If any were collected, the first is wrapped
 * in ParentNotFoundInBackupException together with both ids. A parent that passes is cached so
 * that later children skip the store visit, and resetCache empties that cache.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.ParentNotFoundInBackupException;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;

import java.util.HashSet;

public class CheckParentFolderConsistency
{

  private final BackupStoreAccessor                 mBackupStoreAccessor;
  private final EmptyExceptionReceiver              mExceptionReceiver;
  private final HashSet<BackupZimbraItemId>         mValidParentsCache;
  private final DateSelector                        mAllDatesSelector;
  private final CoherencyCheckFolderVisitor         mCheckFolderVisitor;

  public CheckParentFolderConsistency(
      final BackupStoreAccessor backupStoreAccessor,
      final CoherencyCheckMetadataItem checkMetadata,
      final EmptyExceptionReceiver exceptionReceiver)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mExceptionReceiver = exceptionReceiver;
    mValidParentsCache = new HashSet<BackupZimbraItemId>();
    mCheckFolderVisitor = new CoherencyCheckFolderVisitor(exceptionReceiver);
    mAllDatesSelector = new AllDatesSelector();
  }

  public void checkParent(final BackupZimbraItemId itemId, final BackupZimbraItemId parentId)
  throws ParentNotFoundInBackupException
  {
    // The reset comes before the cache lookup, so exceptions left over from an earlier call can
    // never fail this parent, and the receiver is also empty when a cached parent returns early.
    mExceptionReceiver.reset();
    if (mValidParentsCache.contains(parentId))
    {
      return;
    }
    mBackupStoreAccessor.visitItemById(mCheckFolderVisitor, mExceptionReceiver, mAllDatesSelector, parentId);
    if (mExceptionReceiver.hasExceptions())
    {
      // Only the first collected exception becomes the cause, and any others are not carried into
      // the thrown error.
      Throwable exception = mExceptionReceiver.getExceptionList().get(0);
      throw new ParentNotFoundInBackupException(exception, itemId, parentId);
    }
    // Only parents that passed are added, so a missing parent is visited again on every call that
    // names it.
    mValidParentsCache.add(parentId);
  }

  public void resetCache()
  {
    mValidParentsCache.clear();
  }

}
