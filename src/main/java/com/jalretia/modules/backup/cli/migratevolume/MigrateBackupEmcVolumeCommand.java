/*
 * Registers the EMC migration target by passing StoreType.EMC and the name "EMC" to the shared
 * base, which supplies the rest.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class MigrateBackupEmcVolumeCommand extends AbsMigrateBackupVolume {

  public MigrateBackupEmcVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.EMC, "EMC");
  }
}
