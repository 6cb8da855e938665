/*
 * Binds the CUSTOM_S3 store type to a bucket-configuration subcommand. It replaces the inherited
 * description, which would embed the command name, with a generic one for any S3-compatible
 * service.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

class CreateCustomS3VolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateCustomS3VolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.CUSTOM_S3);
  }

  @Override
  public String getCommandName() {
    return "CustomS3";
  }

  @Override
  public String getDescription() {
    return "Add a volume on S3 Object Storage compatible service";
  }
}
