/*
 * Loads and saves statistics containers as JSON files in a backup directory, choosing the file
 * from the container type in the BackupContainerId. Purge statistics live in "purgestats" and scan
 * statistics live in "backupstat" at the top of the directory. Account scan statistics use
 * accounts/<account id>/backupstat. A read treats a missing file as an empty container. A write
 * serializes the container to UTF-8 JSON and hands it to LegacyBackupStoreWriter, which writes a
 * ".tmp" file and then renames it.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.SimpleFutureListener;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.modules.backup.v2.BackupContainerId;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.utils.JsonUtils;

import java.io.UnsupportedEncodingException;

import org.openzal.zal.ZimbraId;

public class LegacyBackupStoreScanStatistics
{

  private final Directory mBackupDirectory;
  private final BackupContainerId mBackupContainerId;

  public static final String SCAN_STATISTICS_FILE = "backupstat";
  public static final String PURGE_STATISTICS_FILE = "purgestats";

  public LegacyBackupStoreScanStatistics(Directory backupDirectory,
                                         BackupContainerId backupContainerId)
  {
    mBackupDirectory = backupDirectory;
    mBackupContainerId = backupContainerId;
  }

  /**
   * Types other than the three handled fall out of the switch and raise a RuntimeException.
   */
  public Future<Container, VfsError> read()
  {
    switch (mBackupContainerId.getBackupContainerType()) {
      case PURGE_STATISTICS:
        return readPurgeStatistics();
      case SCAN_STATISTICS:
        return readScanStatistics();
      case ACCOUNT_SCAN_STATISTICS:
        return readAccountScanStatistics();
    }

    throw new RuntimeException("Unsupported Container Type.");
  }

  private Future<Container, VfsError> readPurgeStatistics()
  {
    final File fullscan_statistics = mBackupDirectory.resolveFile(PURGE_STATISTICS_FILE);

    return readContainer(fullscan_statistics);
  }

  /**
   * Only scan and account scan statistics can be written, so a purge statistics id reaches the
   * RuntimeException below.
   */
  public Future<WriteInfo, VfsError> write(Container container)
  {
    switch (mBackupContainerId.getBackupContainerType()) {
      case SCAN_STATISTICS:
        return writeScanStatistics(container);
      case ACCOUNT_SCAN_STATISTICS:
        return writeAccountScanStatistics(container);
    }

    throw new RuntimeException("Unsupported Container Type.");
  }

  private Future<WriteInfo, VfsError> writeAccountScanStatistics(Container container)
  {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();

    final ZimbraId zimbraId = mBackupContainerId.getZimbraId();

    try {
      // The loop body runs once and ends at the break.
      End:
      for (; ; ) {
        // The account directory chain is created and awaited before the file is resolved, so the
        // writer has a parent to stage into; a failure here lands in the catch below.
        final File accountScan_statistics =
            mBackupDirectory
                .resolveDirectory("accounts")
                .resolveDirectory(zimbraId.getId())
                .createRecursive()
                .syncAndGet()
                .resolveFile(SCAN_STATISTICS_FILE);

        // The listener passes the writer's outcome into the promise this method returns.
        writeContainer(container, accountScan_statistics).addListener(
            new SimpleFutureListener<WriteInfo, VfsError>(promise));

        break;
      }
    } catch (VfsError e) {
      promise = new VfsPromise<WriteInfo>();
      promise.setFailure(e);
    }

    return promise;
  }

  private Future<WriteInfo, VfsError> writeScanStatistics(Container container)
  {
    final File fullscan_statistics = mBackupDirectory.resolveFile(SCAN_STATISTICS_FILE);

    return writeContainer(container, fullscan_statistics);
  }

  private Future<WriteInfo, VfsError> writeContainer(Container container, File file)
  {
    // The one-argument constructor is not on-the-fly, so the bytes go to "backupstat.tmp" and are
    // renamed only after a successful write.
    final LegacyBackupStoreWriter scanStatisticsWriter = new LegacyBackupStoreWriter(file);
    final JSONObject jsonObject = new JSONObject(container);

    final byte[] bytes;
    try {
      // Every Java platform must support UTF-8; the catch only wraps the checked exception in a
      // VfsError, keeping one failure type.
      bytes = jsonObject.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();
      promise.setFailure(new VfsError(e));
      return promise;
    }

    return scanStatisticsWriter.write(bytes);
  }

  private Future<Container, VfsError> readAccountScanStatistics()
  {
    final ZimbraId zimbraId = mBackupContainerId.getZimbraId();

    final File accountScan_statistics =
        mBackupDirectory
            .resolveDirectory("accounts")
            .resolveDirectory(zimbraId.getId())
            .resolveFile(SCAN_STATISTICS_FILE);

    return readContainer(accountScan_statistics);
  }

  private Future<Container, VfsError> readScanStatistics()
  {
    final File fullscan_statistics = mBackupDirectory.resolveFile(SCAN_STATISTICS_FILE);

    return readContainer(fullscan_statistics);
  }

  private Future<Container, VfsError> readContainer(File file)
  {
    Promise<Container, VfsError> promise = new VfsPromise<Container>();

    try {
      End:
      for (; ; ) {

        // A statistics file that was never written reads as an empty ContainerImpl, not as a
        // failure.
        if (!file.exists().syncAndGet()) {
          promise.setSuccess(new ContainerImpl());
          break;
        }

        // The blocking get() means the returned promise is already complete when this method
        // returns.
        final byte[] buffer = file.readAll().get();
        final JSONObject JSON = JsonUtils.readJSONObject(buffer);
        final Container container = ZEUtils.buildContainer(JSON);
        promise.setSuccess(container);

        break;
      }
    } catch (VfsError e) {
      promise.setFailure(e);
    } catch (Exception e) {
      promise.setFailure(new VfsError(e));
    }

    return promise;
  }
}
