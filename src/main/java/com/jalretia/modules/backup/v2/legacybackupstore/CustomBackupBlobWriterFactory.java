package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.vfs.ZxVFS;

/**
 * Gives the blob writer of a backup store kept in another volume.
 */
public class CustomBackupBlobWriterFactory
{
  public CustomBackupBlobWriter create(ZxVFS blobsVolume)
  {
    return new CustomBackupBlobWriter(blobsVolume);
  }
}
