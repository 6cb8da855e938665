/*
 * Registers the MinIO migration target with StoreType.MINIO and the name "MinIO", and overrides
 * isHidden to return true.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class MigrateBackupMinIOVolumeCommand extends AbsMigrateBackupVolume {

  public MigrateBackupMinIOVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.MINIO, "MinIO");
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
