package com.jalretia.modules.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.lib.WriteInfo;

import java.io.InputStream;

import org.openzal.zal.Provisioning;

/**
 * Writes contents into the blobs volume of the backup, each once, by its digest:
 * <first two characters>/<digest>, gzipped. While a migration runs every content is written to the
 * new volume too, so that nothing written meanwhile is missing there.
 */
@Singleton
public class BackupBlobWriter
{
  private static final int CHUNK_SIZE = 65536;

  private final    Provisioning   mProvisioning;
  private final    ConfigProvider mConfigProvider;
  private volatile ZxVFS          mMigrationVolume;

  @Inject
  public BackupBlobWriter(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
    mMigrationVolume = null;
  }

  /**
   * The blobs volume configured for the local server.
   */
  public ZxVFS getBlobVolumeFS()
  {
    try
    {
      return mConfigProvider.getServerConfig().getBackupBlobsVolume(mProvisioning.getLocalServer());
    }
    catch (ZxError e)
    {
      throw new RuntimeException(e);
    }
  }

  private static File digestFile(ZxVFS volume, String digest)
  {
    return volume.getRoot().resolveDirectory(digest.substring(0, 2)).resolveFile(digest);
  }

  /**
   * Copies a content that is already gzipped as it is.
   */
  public WriteInfo write(File file, String digest) throws Exception
  {
    WriteInfo writeInfo = new LegacyBackupStoreWriter(digestFile(getBlobVolumeFS(), digest))
      .write(file.openInputStreamWrapper(), CHUNK_SIZE)
      .syncAndGet();
    ZxVFS migrationVolume = mMigrationVolume;
    if (migrationVolume != null)
    {
      new LegacyBackupStoreWriter(digestFile(migrationVolume, digest))
        .write(file.openInputStreamWrapper(), CHUNK_SIZE)
        .syncAndGet();
    }
    return writeInfo;
  }

  /**
   * Gzips the content at the given level while writing it.
   */
  public WriteInfo writeCompressed(InputStream inputStream, String digest, int compressionLevel) throws Exception
  {
    File file = digestFile(getBlobVolumeFS(), digest);
    WriteInfo writeInfo = new LegacyBackupStoreWriter(file)
      .writeCompressed(inputStream, CHUNK_SIZE, compressionLevel)
      .syncAndGet();
    ZxVFS migrationVolume = mMigrationVolume;
    if (migrationVolume != null)
    {
      new LegacyBackupStoreWriter(digestFile(migrationVolume, digest))
        .write(file.openInputStreamWrapper(), CHUNK_SIZE)
        .syncAndGet();
    }
    return writeInfo;
  }

  public void startMigration(ZxVFS newVolume)
  {
    mMigrationVolume = newVolume;
  }

  /**
   * The migration was stopped: contents are no longer written to the new volume.
   */
  public void stopMigration(ZxVFS newVolume)
  {
    if (mMigrationVolume == newVolume)
    {
      mMigrationVolume = null;
    }
  }

  /**
   * The migration is over: the configuration names the volume to write from now on.
   */
  public void endMigration()
  {
    mMigrationVolume = null;
  }
}
