package com.jalretia.modules.backup;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;

/**
 * Gives the blob accessor of a backup, from its path and its blobs volume.
 */
public class BackupBlobAccessorFactory
{
  public BackupBlobAccessor create(AbsolutePath backupPath, ZxVFS blobsVFS)
  {
    return new BackupBlobAccessor(blobsVFS);
  }
}
