/*
 * Registers the Yandex migration target with StoreType.YANDEX and the name "Yandex". Like MinIO,
 * it overrides isHidden to return true.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class MigrateBackupYandexVolumeCommand extends AbsMigrateBackupVolume {

  private static final String storeTypeName = "Yandex";

  public MigrateBackupYandexVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.YANDEX, "Yandex");
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
