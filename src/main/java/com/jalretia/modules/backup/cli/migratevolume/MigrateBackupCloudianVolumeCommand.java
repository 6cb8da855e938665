/*
 * Registers the Cloudian migration target by passing StoreType.CLOUDIAN and the name "Cloudian" to
 * the shared base, which supplies the rest.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class MigrateBackupCloudianVolumeCommand extends AbsMigrateBackupVolume {

  public MigrateBackupCloudianVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.CLOUDIAN, "Cloudian");
  }
}
