/*
 * Binds the YANDEX store type to a bucket-configuration subcommand and answers true to isHidden.
 * It overrides the usage with the same line the shared base prints, minus the trailing newline.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class CreateYandexVolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateYandexVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.YANDEX);
  }

  @Override
  public String getCommandName() {
    return "Yandex";
  }

  @Override
  public String getUsageExample() {
    return " " + this.getCommandWithAllParentsAsString()
        + " volumeName primary 123e4567-e89b-12d3-a456-556642440000";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
