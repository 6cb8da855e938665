package com.jalretia.modules.backup;

import com.jalretia.lib.vfs.VfsError;

/**
 * Removes the archives of a directory of the backup that are older than the retention.
 */
public interface BackupFileCleaner
{
  void clean() throws VfsError;
}
