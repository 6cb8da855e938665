/*
 * Binds the CEPH store type to a subcommand that reuses the shared bucket-configuration
 * parameters, description and usage.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class CreateCephVolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateCephVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.CEPH);
  }

  @Override
  public String getCommandName() {
    return "Ceph";
  }
}
