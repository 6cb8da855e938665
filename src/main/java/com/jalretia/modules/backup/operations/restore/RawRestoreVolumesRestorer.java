/*
 * Reads the newest server configuration of the store through
 * RawRestoreProvisioningRestorer.readServerConfigurations and walks its "volumes" list. It creates
 * each volume whose id VolumeManager does not report as valid. A failure while checking or
 * creating one volume goes to the exception receiver, and the loop moves on to the next volume.
 * Failing to read the configuration aborts the whole call as an OperationBlockingError.
 */
package com.jalretia.modules.backup.operations.restore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Container;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;

import java.util.Collections;

import org.openzal.zal.VolumeManager;

/**
 * Creates again, with their ids, the volumes the newest server configuration of a backup lists
 * and this server lacks, so the restored items find the volume they were on.
 */
public class RawRestoreVolumesRestorer
{
  private final BackupStoreAccessor         mBackupStoreAccessor;
  private final RawRestoreExceptionReceiver mExceptionReceiver;
  private final VolumeManager               mVolumeManager;

  @Inject
  public RawRestoreVolumesRestorer(
    @Assisted BackupStoreAccessor backupStoreAccessor,
    @Assisted RawRestoreExceptionReceiver exceptionReceiver,
    VolumeManager volumeManager
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mExceptionReceiver = exceptionReceiver;
    mVolumeManager = volumeManager;
  }

  public void restoreVolumes() throws OperationBlockingError
  {
    Container configuration = RawRestoreProvisioningRestorer.readServerConfigurations(mBackupStoreAccessor).getContainer();
    // A configuration without "volumes" gives an empty list, and nothing is created.
    for (Container volume : configuration.optListContainer("volumes", Collections.emptyList()))
    {
      String id = volume.getString("id");
      try
      {
        // Existing volumes are matched by id alone; their name or path is not compared.
        if (mVolumeManager.isValidVolume(id))
        {
          continue;
        }
        ZELog.backup.info("Restoring volume " + id + " " + volume.getString("name"));
        // The id must parse as a short; otherwise NumberFormatException reaches the receiver. The
        // type is narrowed by a cast. Compression defaults to off with a threshold of 0.
        mVolumeManager.create(
          Short.parseShort(id),
          (short) volume.getLong("type"),
          volume.getString("name"),
          volume.getString("rootPath"),
          volume.optBoolean("compressed", false),
          volume.optLong("compressionThreshold", 0L),
          false
        );
      }
      catch (Exception e)
      {
        mExceptionReceiver.continueAfterException(e);
      }
    }
  }
}
