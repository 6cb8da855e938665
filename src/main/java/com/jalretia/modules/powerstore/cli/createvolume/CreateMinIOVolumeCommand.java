/*
 * Binds the MINIO store type to a bucket-configuration subcommand. It answers true to isHidden
 * while still being registered among the subcommands.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class CreateMinIOVolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateMinIOVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.MINIO);
  }

  @Override
  public String getCommandName() {
    return "MinIO";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
