package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.vfs.ZxVFS;

/**
 * Blob writer of a backup store other than the configured one, writing into a given volume.
 */
public class CustomBackupBlobWriter extends BackupBlobWriter
{
  private final ZxVFS mBlobsVolume;

  public CustomBackupBlobWriter(ZxVFS blobsVolume)
  {
    super(null, null);
    mBlobsVolume = blobsVolume;
  }

  @Override
  public ZxVFS getBlobVolumeFS()
  {
    return mBlobsVolume;
  }
}
