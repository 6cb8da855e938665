/*
 * Registers the Scality target, which uses StoreType.SCALITY_S3 but the shorter command name
 * "Scality", through the shared base.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class MigrateBackupScalityVolumeCommand extends AbsMigrateBackupVolume {

  public MigrateBackupScalityVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.SCALITY_S3, "Scality");
  }
}
