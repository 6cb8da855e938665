/*
 * Registers the Ceph migration target by passing StoreType.CEPH and the name "Ceph" to the shared
 * base, which supplies the rest.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class MigrateBackupCephVolumeCommand extends AbsMigrateBackupVolume {

  public MigrateBackupCephVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.CEPH, "Ceph");
  }
}
