/*
 * Extends the bucket-configuration parameters with three optional tiering settings for the S3
 * store type: an infrequent-access flag, its threshold and an intelligent-tiering flag.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Creates a new volume on Amazon S3.
 */
class CreateS3VolumeCommand extends AbsCreateS3CompatibleVolumeCommand {

  public CreateS3VolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.S3);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The threshold is typed String while both flags are Boolean. The usage passes it by name as
    // 4096, after use_infrequent_access true.
    return ArrayUtils.addAll(
        super.getSchema(),
        new ZxCLIParameter(
          "use_infrequent_access",
          "useInfrequentAccess",
          false,
          Boolean.class
        )
        .setExample("true|false"),
        new ZxCLIParameter(
          "infrequent_access_threshold",
          "infrequentAccessThreshold",
          false,
          String.class
        ),
        new ZxCLIParameter(
          "use_intelligent_tiering",
          "useIntelligentTiering",
          false,
          Boolean.class
        )
          .setExample("true|false")
    );
  }

  @Override
  public String getCommandName() {
    return "S3";
  }

  @Override
  public String getUsageExample() {
    // The bucket configuration id is given positionally, followed by the optional settings as name
    // and value pairs.
    return " " + this.getCommandWithAllParentsAsString()
        + " volumeName primary 123e4567-e89b-12d3-a456-556642440000"
        + " use_infrequent_access true infrequent_access_threshold 4096";
  }
}
