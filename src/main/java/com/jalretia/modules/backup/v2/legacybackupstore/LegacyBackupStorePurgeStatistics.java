package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Container;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.tordara.jalretia.lib.WriteInfo;

import java.nio.charset.StandardCharsets;

/**
 * Writes the statistics of the last purge as JSON to the purgestats file of the backup root, where
 * LegacyBackupStoreScanStatistics reads them.
 */
public class LegacyBackupStorePurgeStatistics
{
  private final Directory mBackupDirectory;

  public LegacyBackupStorePurgeStatistics(Directory backupDirectory)
  {
    mBackupDirectory = backupDirectory;
  }

  public Future<WriteInfo, VfsError> write(Container container)
  {
    return new LegacyBackupStoreWriter(
      mBackupDirectory.resolveFile(LegacyBackupStoreScanStatistics.PURGE_STATISTICS_FILE)
    ).write(container.toJsonString().getBytes(StandardCharsets.UTF_8));
  }
}
