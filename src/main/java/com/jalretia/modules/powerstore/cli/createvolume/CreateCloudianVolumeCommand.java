/*
 * Binds the CLOUDIAN store type to a subcommand that reuses the shared bucket-configuration
 * parameters, description and usage unchanged.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class CreateCloudianVolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateCloudianVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.CLOUDIAN);
  }

  @Override
  public String getCommandName() {
    return "Cloudian";
  }
}
