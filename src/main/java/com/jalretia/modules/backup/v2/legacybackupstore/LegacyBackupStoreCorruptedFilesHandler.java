/*
 * Routes each error raised during a coherency pass by its type. Unreadable metadata is moved
 * aside, re-synced when an item sync is present, and then the caller's write operation runs. A
 * missing blob sends the item through fixContents, where mContentFix repairs its states and the
 * item is purged or overwritten. Deleted-object errors and every other error go to the store
 * handlers in turn. The handled count adds moved files to repaired items, and the digests created
 * by repairs are collected for the caller.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.operations.coherency.BackupItemContentFix;
import com.jalretia.modules.backup.operations.coherency.CoherencyCheckBackupObjectIsDeleted;
import com.jalretia.modules.backup.operations.coherency.CorruptedBackupFilesHandler;
import com.jalretia.modules.backup.operations.coherency.FixAccountMetadataVisitor;
import com.jalretia.modules.backup.operations.coherency.FixItemMetadataVisitor;
import com.jalretia.modules.backup.operations.scan.ScanOperationBackupItemSync;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemImpl;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.ReadInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Repairs what the coherency check finds wrong in a legacy store: unreadable metadata is moved
 * aside (and copied again from the mail store when it can be), items whose contents are missing
 * get their states repaired by the content fix, and metadata of deleted objects and orphaned
 * contents are dealt with as the store's handlers do.
 */
public class LegacyBackupStoreCorruptedFilesHandler implements CorruptedBackupFilesHandler
{
  private final BackupStoreAccessor                   mBackupStoreAccessor;
  private final LegacyBackupStoreSaveCorruptedFiles   mSaveCorruptedFiles;
  private final BackupItemContentFix                  mContentFix;
  private final Optional<ScanOperationBackupItemSync> mBackupItemSync;
  /**
   * Tried in list order: the deleted-states handler first, then the orphaned-blob handler.
   */
  private final List<BackupStoreExceptionHandler>     mStoreHandlers;
  /**
   * An atomic counter and a concurrent set, so repairs running from several calls at once can
   * update them without a lock.
   */
  private final AtomicInteger                         mFixedItems;
  private final Set<String>                           mNewDigests;

  public LegacyBackupStoreCorruptedFilesHandler(
    BackupStoreAccessor backupStoreAccessor,
    LegacyBackupMetadataPathProvider pathProvider,
    BackupItemContentFix contentFix,
    Optional<ScanOperationBackupItemSync> backupItemSync
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mSaveCorruptedFiles = new LegacyBackupStoreSaveCorruptedFiles(backupStoreAccessor, pathProvider);
    mContentFix = contentFix;
    mBackupItemSync = backupItemSync;
    mStoreHandlers = Arrays.asList(
      new ExportObjectContainsDeletedStatesHandler(
        backupStoreAccessor,
        mSaveCorruptedFiles,
        new FixAccountMetadataVisitor(backupStoreAccessor),
        new FixItemMetadataVisitor(backupStoreAccessor)
      ),
      new OrphanedBlobHandler(mSaveCorruptedFiles)
    );
    mFixedItems = new AtomicInteger();
    mNewDigests = ConcurrentHashMap.newKeySet();
  }

  @Override
  public boolean _handleException(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
  {
    try
    {
      // Rethrowing lets the catch clauses dispatch on the exception type. The specific types must
      // come before Throwable, or they would never be reached.
      throw exception;
    }
    catch (UnableToReadBackupFileError e)
    {
      // Without an entry id the metadata file cannot be located, so the error is passed on
      // unhandled.
      if (!e.getEntryId().hasValue())
      {
        throw e;
      }
      BackupItemId id = e.getEntryId().getValue();
      ZELog.backup.warn("Moving unreadable metadata of " + id + " out of the backup");
      // Waits for the move so that the re-sync and the write operation below see the file already
      // gone.
      mSaveCorruptedFiles.moveCorruptedMetadataFile(id).syncAndGet();
      if (mBackupItemSync.hasValue())
      {
        mBackupItemSync.getValue().sync(id);
      }
      // The write operation's result is ignored; returning true reports the error as handled
      // either way.
      writeOperation.apply(e);
      return true;
    }
    catch (BlobNotFoundException e)
    {
      fixContents(e.getItemId());
      writeOperation.apply(e);
      return true;
    }
    catch (CoherencyCheckBackupObjectIsDeleted e)
    {
      // the metadata is moved aside, then the live object is copied again when it can be
      boolean handled = handleByStore(e, writeOperation);
      // Runs only if handleByStore returned. If handleByStore throws, no re-sync happens.
      if (mBackupItemSync.hasValue())
      {
        mBackupItemSync.getValue().sync(e.getId());
      }
      return handled;
    }
    catch (Throwable other)
    {
      return handleByStore(other, writeOperation);
    }
  }

  /**
   * Hands the error to the store's handlers in turn; one that does not handle it throws it back,
   * and so does this when none does.
   */
  private boolean handleByStore(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
  {
    // A handler signals "not mine" by rethrowing the very same exception object, compared by
    // identity. Any other throwable is a real failure and propagates at once. If the first handler
    // rethrows the error, the second gets it, and if both do, it is thrown from here.
    for (BackupStoreExceptionHandler handler : mStoreHandlers)
    {
      try
      {
        return handler._handleException(exception, writeOperation);
      }
      catch (Throwable notHandled)
      {
        if (notHandled != exception)
        {
          throw notHandled;
        }
      }
    }
    throw exception;
  }

  private void fixContents(BackupItemId id) throws Throwable
  {
    // Collects exceptions from the visit instead of letting one abort it midway; the first one is
    // rethrown after the cache is cleared.
    EmptyExceptionReceiver receiver = new EmptyExceptionReceiver();
    mBackupStoreAccessor.visitItemById(
      new BackupItemVisitor()
      {
        @Override
        protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
        {
          // Acts only when the repair reports a change. getNewDigests is read right after each
          // repair, so it reflects that item's new contents.
          if (mContentFix.resolveContentIssuesInMetadata(entry, contentAccessorFactory))
          {
            mNewDigests.addAll(mContentFix.getNewDigests());
            // An item left with no states is purged entirely; otherwise it is overwritten with the
            // repaired metadata.
            if (entry.getMetadata().getStates().isEmpty())
            {
              mBackupStoreAccessor.purgeBackupItem(entry.getId()).syncAndGet();
            }
            else
            {
              mBackupStoreAccessor.overwriteBackupItem(new BackupItemImpl(entry.getId(), entry.getMetadata())).syncAndGet();
            }
            mFixedItems.incrementAndGet();
          }
        }
      },
      receiver,
      new AllDatesSelector(),
      id
    );
    // Cleared before any exception is rethrown, so later reads see the rewritten metadata even
    // when the visit partly failed.
    mBackupStoreAccessor.invalidateCache();
    if (receiver.hasExceptions())
    {
      throw receiver.getExceptionList().get(0);
    }
  }

  @Override
  public int getCountHandledFiles()
  {
    // Moved metadata files plus items whose contents were repaired.
    return mSaveCorruptedFiles.getCountMovedFiles() + mFixedItems.get();
  }

  @Override
  public long getWrittenSize()
  {
    // Only the bytes of moved files; rewritten metadata is not included.
    return mSaveCorruptedFiles.getMovedSize();
  }

  @Override
  public Set<String> getNewDigests()
  {
    // The live concurrent set, not a copy, so it keeps growing while repairs run.
    return mNewDigests;
  }
}
