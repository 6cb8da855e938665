/*
 * Registers the generic S3-compatible target by passing StoreType.CUSTOM_S3 and the name
 * "CustomS3" to the shared base, which supplies the rest.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class MigrateBackupCustomS3VolumeCommand extends AbsMigrateBackupVolume {

  public MigrateBackupCustomS3VolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.CUSTOM_S3, "CustomS3");
  }
}
