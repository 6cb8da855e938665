/*
 * Registers the Alibaba migration target by passing StoreType.ALIBABA and the name "Alibaba" to
 * the shared base, which supplies the rest.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class MigrateBackupAlibabaVolumeCommand extends AbsMigrateBackupVolume {

  public MigrateBackupAlibabaVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.ALIBABA, "Alibaba");
  }
}
