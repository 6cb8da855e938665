/*
 * Binds the ALIBABA store type to a subcommand that reuses the shared bucket-configuration
 * parameters, description and usage unchanged.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class CreateAlibabaVolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateAlibabaVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.ALIBABA);
  }

  @Override
  public String getCommandName() {
    return "Alibaba";
  }
}
