/*
 * Binds the SCALITY_S3 store type to a subcommand that reuses the shared bucket-configuration
 * parameters, description and usage unchanged.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class CreateScalityS3VolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateScalityS3VolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.SCALITY_S3);
  }

  @Override
  public String getCommandName() {
    return "ScalityS3";
  }

}
