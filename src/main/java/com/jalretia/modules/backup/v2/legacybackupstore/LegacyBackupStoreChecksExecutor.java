/*
 * Runs pre-operation checks against a legacy backup store whose root is the metadata file system
 * root, turning each failed condition into an OperationBlockingError subtype. check sends one
 * CheckType to one private method; most of them query the root through VFS futures resolved at
 * once with syncAndGet and wrap any VfsError. The space check instead compares free space on the
 * metadata and blob file systems against thresholds. The case-sensitivity check probes the root
 * with a temporary file and keeps its result for one minute in a cache object, the only field
 * changed after construction.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.BackupNotInitializedError;
import com.jalretia.lib.Error.BackupPathAlreadyInUseError;
import com.jalretia.lib.Error.CaseInsensitiveBackupError;
import com.jalretia.lib.Error.DestinationNotEmptyError;
import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PathDoesNotExistsError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.Error.UnableToReadDirectoryError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.SpaceThresholdProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class LegacyBackupStoreChecksExecutor {

  private final SpaceThresholdProvider                mSpaceThresholdProvider;
  private final ConfigAccessor                        mConfigAccessor;
  private final ConfigProvider                        mConfigProvider;
  private final Provisioning                          mProvisioning;
  private final ZxVFS                                 mMetadataFs;
  private final ZxVFS                                 mBlobsFs;
  private final Directory                             mBackupDir;
  /**
   * Replaced after each successful probe; it starts as an entry with timestamp 0, so the first
   * case-sensitivity check probes.
   */
  private       CaseSensitiveCheckCache               mCaseSensitiveCheckCache;

  // Cache the result of the case-sensitive check
  private static class CaseSensitiveCheckCache {
    private final long     mTime;
    private final boolean  mResult;
    private final Clock    mClock;

    /**
     * Timestamp 0 makes isExpired true for any clock reading of at least one minute in
     * milliseconds, so this form acts as an empty cache and its false result is not read before a
     * probe replaces it.
     */
    public CaseSensitiveCheckCache() {
      mClock = ActualClock.sInstance;
      mResult = false;
      mTime = 0;
    }

    public CaseSensitiveCheckCache(boolean result) {
      mClock = ActualClock.sInstance;
      mResult = result;
      mTime = mClock.now();
    }

    /**
     * Same empty state as the no-argument form, with an injectable clock.
     */
    public CaseSensitiveCheckCache(final Clock clock) {
      mClock = clock;
      mResult = false;
      mTime = 0;
    }

    /**
     * Stamps the result with the given clock's current reading.
     */
    public CaseSensitiveCheckCache(boolean result, final Clock clock) {
      mClock = clock;
      mResult = result;
      mTime = mClock.now();
    }

    /**
     * Example: a result stored at 1000 expires once now reaches 61000, since 61000 - 1000 equals
     * 60000 ms.
     */
    public boolean isExpired() {
      final long now = mClock.now();
      return now - mTime >= TimeUnit.MINUTES.toMillis(1); /* Result expires after one minute */
    }

    public boolean getResult() {
      return mResult;
    }
  }

  public LegacyBackupStoreChecksExecutor(
    SpaceThresholdProvider spaceThresholdProvider,
    ConfigAccessor configAccessor,
    ConfigProvider configProvider,
    Provisioning provisioning,
    ZxVFS metadataFs,
    ZxVFS blobsFs
  ) {
    mSpaceThresholdProvider = spaceThresholdProvider;
    mConfigAccessor = configAccessor;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mMetadataFs = metadataFs;
    mBlobsFs = blobsFs;
    // Captured once; the checks below resolve names against this directory and use its path in
    // error messages.
    mBackupDir = mMetadataFs.getRoot();
    mCaseSensitiveCheckCache = new CaseSensitiveCheckCache();
  }

  /**
   * Each handled type maps to exactly one check method; any CheckType without a case throws
   * RuntimeException rather than OperationBlockingError.
   */
  public void check(final CheckType checkType) throws OperationBlockingError {
    switch (checkType) {
      case CASE_SENSITIVE:
        checkFileSystemsCaseSensitive();
        break;
      case LOCK:
        checkLock();
        break;
      case LOCK_MUST_EXIST:
        checkLockPresence();
        break;
      case THRESHOLD:
        checkThreshold();
        break;
      case CONSISTENCY:
        checkIsInitialized();
        break;
      case EMPTY:
        checkIsEmpty();
        break;
      case WRITE:
        checkWrite();
        break;
      case READ:
        checkRead();
        break;
      default:
        throw new RuntimeException("Not supported check.");
    }
  }

  /**
   * Passes on an empty listing; a listed node counts only if it is a directory or file that
   * reports it exists, so entries that fail the existence test do not make the destination
   * non-empty.
   */
  private void checkIsEmpty() throws OperationBlockingError {

    try {
      final Iterator<Node> iterator = mBackupDir.iterator().syncAndGet();
      if (iterator.hasNext()) {
        while (iterator.hasNext()) {
          final Node node = iterator.next();
          if (node.isDirectory() && node.getDirectory().exists().syncAndGet()
                  || node.isFile() && node.getFile().exists().syncAndGet()) {
            throw new DestinationNotEmptyError(mBackupDir.getPath().toString());
          }
        }
      }
    } catch (final VfsError e) {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * The root test comes first, so a missing root is reported as PathDoesNotExistsError; only an
   * existing root without a backupstat file gives BackupNotInitializedError.
   */
  private void checkIsInitialized() throws OperationBlockingError {
    try {
      if (!mBackupDir.exists().syncAndGet()) {
        throw new PathDoesNotExistsError(mBackupDir.getPath().toString());
      } else if (!mBackupDir.resolveFile("backupstat").exists().syncAndGet()) {
        throw new BackupNotInitializedError();
      }
    } catch (final VfsError e) {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * Reads the readability flag of the metadata file system's root, the directory stored in
   * mBackupDir at construction.
   */
  private void checkRead() throws OperationBlockingError {
    try {
      if (!mMetadataFs.getRoot().isReadable().syncAndGet()) {
        throw new UnableToReadDirectoryError(mBackupDir.getPath().toString());
      }
    } catch (final VfsError e) {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * Same pattern as checkRead, using the writeability flag.
   */
  private void checkWrite() throws OperationBlockingError {
    try {
      if (!mMetadataFs.getRoot().isWriteable().syncAndGet()) {
        throw new UnableToWriteOnFolderError(mBackupDir.getPath().toString());
      }
    } catch (final VfsError e) {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * A threshold equal to or above the available bytes fails, and a non-positive available value
   * skips that comparison; e.g. threshold 10737418240 with 8589934592 available throws
   * FreeSpaceUnderThresholdError, while 0 available raises nothing.
   */
  private void checkThreshold() throws OperationBlockingError {

    long metadataFsTotal = mMetadataFs.getAvailableSpace();
    long blobFsTotal = mBlobsFs.getAvailableSpace();


    // With archiving enabled on the local server, metadata is checked against the local metadata
    // cache threshold and blobs against the general threshold; otherwise only the metadata file
    // system is checked, against the general threshold.
    if (mConfigProvider.getServerConfig().isBackupArchivingEnabled(mProvisioning.getLocalServer())) {

      long metadataThresholdSize = mSpaceThresholdProvider.getLocalMetadataCacheFreeSpaceThresholdInBytes();

      if (metadataFsTotal > 0 && metadataThresholdSize >= metadataFsTotal) {
        throw new FreeSpaceUnderThresholdError(metadataThresholdSize, metadataFsTotal);
      }

      long blobFsThreshold = mSpaceThresholdProvider.getSpaceThresholdInBytes();

      if (blobFsTotal > 0 && blobFsThreshold >= blobFsTotal) {
        throw new FreeSpaceUnderThresholdError(blobFsThreshold, blobFsTotal);
      }
    } else {
      long metadataThreshold = mSpaceThresholdProvider.getSpaceThresholdInBytes();

      if (metadataFsTotal > 0 && metadataThreshold >= metadataFsTotal) {
        throw new FreeSpaceUnderThresholdError(metadataThreshold, metadataFsTotal);
      }
    }


  }

  private void checkLockPresence() throws OperationBlockingError {
    // Each server owns a lock file named after its id, e.g. lock_s1 for server id s1.
    final String mylockfilename = "lock_" + mConfigAccessor.getCurrentServerId();

    try {
      if (!mBackupDir.resolveFile(mylockfilename).exists().syncAndGet()) {
        throw new BackupNotInitializedError();
      }
    } catch (final VfsError error) {
      throw new OperationBlockingError(error);
    }
  }

  /**
   * Passes when the root does not exist. Any file with the lock_ prefix other than this server's
   * own means another server holds the path; with server id s1, lock_s1 is accepted and lock_s2
   * raises BackupPathAlreadyInUseError.
   */
  private void checkLock() throws OperationBlockingError {
    final String mylockfilename = "lock_" + mConfigAccessor.getCurrentServerId();

    try {
      if (mBackupDir.exists().syncAndGet()) {
        final Iterator<File> files = mBackupDir.fileIterator().syncAndGet();
        while (files.hasNext()) {
          final File file = files.next();
          if (file.getName().startsWith("lock_") && !file.getName().equals(mylockfilename)) {
            throw new BackupPathAlreadyInUseError(mBackupDir.getPath().toString());
          }
        }
      }
    } catch (VfsError error) {
      throw new OperationBlockingError(error);
    }
  }

  private void checkFileSystemsCaseSensitive() throws OperationBlockingError {
    // A fresh probe runs only when the cached entry is a minute old or older.
    if (mCaseSensitiveCheckCache.isExpired()) {
      // A random ten-letter name after a dot, so its lower- and upper-case forms differ in every
      // letter.
      final String fileName = "." + RandomStringUtils.random(10, true, false);
      final File file_lower_case = mBackupDir.resolveFile(fileName.toLowerCase());
      final File file_upper_case = mBackupDir.resolveFile(fileName.toUpperCase());

      try {
        // Clears leftovers under either spelling before creating the lower-case file, so a stale
        // upper-case file cannot be mistaken for the probe.
        file_lower_case.remove().syncAndGet();
        file_upper_case.remove().syncAndGet();
        file_lower_case.create().syncAndGet();

        // On a case-insensitive file system the upper-case name resolves to the file just created
        // and exists, giving false.
        final boolean isCaseSensitive = !file_upper_case.exists().syncAndGet();
        mCaseSensitiveCheckCache = new CaseSensitiveCheckCache(isCaseSensitive);

      } catch (final Exception e) {
        // Any failure while probing becomes UnableToCheckCaseSensitiveError and leaves the
        // previous cache entry in place.
        throw new UnableToCheckCaseSensitiveError(e);

      } finally {
        try {
          // Removes only the lower-case file and swallows VfsError, so cleanup cannot replace the
          // result or the error above.
          file_lower_case.remove().syncAndGet();

        } catch (final VfsError e) {
        }
      }
    }

    // Read on every call, so a cached false result keeps failing until the entry expires.
    if (!mCaseSensitiveCheckCache.getResult()) {
      throw new CaseInsensitiveBackupError(mBackupDir.getPath().toString());
    }
  }
}
