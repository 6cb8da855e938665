/*
 * Moves a file by copying it into a mirror directory under the store root and then removing the
 * source, keeping its path relative to its own root. Running totals of moved files and bytes are
 * kept in atomic counters, so concurrent moves add up correctly. A metadata move derives the path
 * from the id and afterwards invalidates the accessor's cache; a blob move takes a path under the
 * blobs root. Each public move reports errors through a failed future instead of throwing.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.modules.backup.operations.coherency.CorruptedBackupFilesHandler;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Moves the files the coherency check finds wrong out of the way, under the store root, keeping
 * their path: metadata under "corruptedMetadata", contents no item refers to under
 * "orphanedBlobs". Counts what it moved.
 */
public class LegacyBackupStoreSaveCorruptedFiles
{
  private final BackupStoreAccessor              mBackupStoreAccessor;
  private final LegacyBackupMetadataPathProvider mPathProvider;
  private final AtomicInteger                    mMovedFiles;
  private final AtomicLong                       mMovedSize;

  public LegacyBackupStoreSaveCorruptedFiles(
    BackupStoreAccessor backupStoreAccessor,
    LegacyBackupMetadataPathProvider pathProvider
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mPathProvider = pathProvider;
    mMovedFiles = new AtomicInteger();
    mMovedSize = new AtomicLong();
  }

  public Future<WriteInfo, VfsError> moveCorruptedMetadataFile(BackupItemId id)
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    try
    {
      Directory root = mBackupStoreAccessor.getRoot();
      RelativePath relativePath;
      if (id.isAccount())
      {
        // An account's metadata is the account_info file under accounts/<account id>, so its path
        // is built here rather than asked of the path provider.
        relativePath = new RelativePath("accounts").addChild(id.getAccountId().getId()).addChild("account_info");
      }
      else
      {
        // The provider gives an absolute path, made relative to the store root so that one
        // relative path locates both source and destination; for example, /backup/items/x under
        // root /backup gives items/x.
        relativePath = mPathProvider.getPath(mBackupStoreAccessor, id).relativeTo(root.getPath());
      }
      promise.setSuccess(move(root.resolveFile(relativePath), CorruptedBackupFilesHandler.CORRUPTED_METADATA, relativePath));
      // The cache is invalidated only after a completed move, so later reads do not serve the
      // moved file's metadata from the cache.
      mBackupStoreAccessor.invalidateCache();
    }
    catch (Exception e)
    {
      promise.setFailure(VfsError.wrapIfNeeded(e));
    }
    return promise;
  }

  public Future<WriteInfo, VfsError> moveOrphanedBlob(AbsolutePath digestPath)
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    try
    {
      Directory blobsRoot = mBackupStoreAccessor.getBlobsVFS().getRoot();
      // The relative path is taken against the blobs root, but move places the destination under
      // the store root, so all moved blobs end up under the store root.
      RelativePath relativePath = digestPath.relativeTo(blobsRoot.getPath());
      promise.setSuccess(move(blobsRoot.resolveFile(relativePath), CorruptedBackupFilesHandler.ORPHANED_BLOBS, relativePath));
    }
    catch (Exception e)
    {
      promise.setFailure(VfsError.wrapIfNeeded(e));
    }
    return promise;
  }

  /**
   * Copies first and removes afterwards, so a failed copy leaves the source in place and counts
   * nothing.
   */
  private WriteInfo move(File source, String directory, RelativePath relativePath) throws VfsError
  {
    Directory destinationDir = mBackupStoreAccessor.getRoot().resolveDirectory(directory);
    File destination = destinationDir.resolveFile(relativePath);
    // The destination's parent directories are created first, since the relative path can be
    // several levels deep.
    destination.getParent().createRecursive().syncAndGet();
    WriteInfo writeInfo = source.copy(destination).syncAndGet();
    source.remove().syncAndGet();
    mMovedFiles.incrementAndGet();
    // The size added is the length the copy reports having written.
    mMovedSize.addAndGet(writeInfo.getWrittenLength());
    ZELog.backup.info("Moved " + source.getPath() + " to " + destination.getPath());
    return writeInfo;
  }

  public int getCountMovedFiles()
  {
    return mMovedFiles.get();
  }

  public long getMovedSize()
  {
    return mMovedSize.get();
  }
}
