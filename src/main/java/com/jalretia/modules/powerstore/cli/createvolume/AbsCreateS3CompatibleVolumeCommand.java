/*
 * Shared base for the object-storage volume commands that use an existing bucket configuration. It
 * keeps the base volume name and type parameters and appends a required bucket configuration id,
 * plus an optional prefix and a centralized flag. Subclasses only supply a store type and a
 * command name; the store type reaches the request through the parent class.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;

import org.apache.commons.lang3.ArrayUtils;

abstract class AbsCreateS3CompatibleVolumeCommand extends AbsCreateVolumeCommand {
  public AbsCreateS3CompatibleVolumeCommand(
      final CreateVolumeCommand doCreateVolume,
      final StoreType storeType
  ) {
    super(doCreateVolume, storeType);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // ArrayUtils.addAll returns a new array with the parent entries first. The usage order is
    // therefore volume name, volume type, then bucket configuration id.
    return ArrayUtils.addAll(
        super.getSchema(),
        new ZxCLIParameter(
            "bucket_configuration_id",
            "bucketConfigurationId",
            true,
            String.class).setExample(
                "UUID for already existing service credentials "
                    + "(zxsuite config global get attribute s3BucketConfigurations)"
        ),
        new ZxCLIParameter(
            "volume_prefix",
            "volumePrefix",
            false,
            String.class) .setExample("Prefix to the server id used in all objects keys"
                                          + " (Volume configuration)"),
        new ZxCLIParameter("centralized", "centralized", false, Boolean.class)
    );
  }

  @Override
  public String getDescription() {
    return "Add a volume on " + getCommandName() + " Object Storage";
  }

  @Override
  public String getUsageExample() {
    return " " + this.getCommandWithAllParentsAsString()
        + " volumeName primary 123e4567-e89b-12d3-a456-556642440000\n";
  }
}
