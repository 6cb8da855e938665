/*
 * Amazon S3 migration target. Besides the required bucket configuration id and the threads count,
 * it accepts optional infrequent-access, threshold and intelligent-tiering settings.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;

class MigrateBackupS3VolumeCommand extends AbsMigrateBackupVolume {

  public MigrateBackupS3VolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.S3, "S3");
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Unlike the update command, these options use underscore names and the threshold has no
    // default value; the threads default stays "10".
    return new ZxCLIParameter[]{
        new ZxCLIParameter(
            "bucket_configuration_id", "bucketConfigurationId", true, String.class)
            .setExample(
                "UUID for already existing S3 service credentials"
                    + " (zxsuite config global get attribute s3BucketConfigurations)"),
        new ZxCLIParameter(
            "use_infrequent_access", "useInfrequentAccess", false, Boolean.class)
            .setExample("true|false"),
        new ZxCLIParameter(
            "infrequent_access_threshold", "infrequentAccessThreshold", false, String.class
        ),
        new ZxCLIParameter(
            "use_intelligent_tiering", "useIntelligentTiering", false, Boolean.class)
            .setExample("true|false"),
        new ZxCLIParameter("threads", "threads", false, Integer.class).setDefaultValue("10")
    };
  }
}
