/*
 * Binds the EMC store type to a subcommand that reuses the shared bucket-configuration parameters,
 * description and usage.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class CreateEMCVolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateEMCVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.EMC);
  }

  @Override
  public String getCommandName() {
    return "EMC";
  }
}
