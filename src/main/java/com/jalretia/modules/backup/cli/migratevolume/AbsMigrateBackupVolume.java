/*
 * Shared base for the migrateBackupVolume subcommands, one per target store. Each subclass
 * supplies a StoreType and a name. The name becomes the command name and fills the description and
 * usage templates, while the store type is added to the request as storeType. Every subclass sends
 * the same migrateBackupVolume request name and reuses the parent's progress template, so targets
 * differ only in the fields they add to the request.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

abstract class AbsMigrateBackupVolume extends ZxCommand {

  /**
   * The three %s slots take the grandparent's and parent's command names and the store name. The
   * trailing UUID is a sample bucket configuration id.
   */
  private static final String EXAMPLE_TEMPLATE = "zxsuite %s %s %s 123e4567-e89b-12d3-a456-556642440000";
  private static final String DESCRIPTION_TEMPLATE =
      "Configure the external backup feature to use %s and migrates blobs that are currently present into the backup";
  private final StoreType storeType;
  private final String storeTypeName;
  private final String storeTypeDescription;

  public AbsMigrateBackupVolume(
                                   MigrateBackupVolumeCommand migrateBackupVolume,
                                   StoreType storeType,
                                   String storeTypeName
  ) {
    // Passes a null description, so getDescription falls back to "<name> store".
    this(migrateBackupVolume, storeType, storeTypeName, null);
  }

  public AbsMigrateBackupVolume(
                                   MigrateBackupVolumeCommand migrateBackupVolume,
                                   StoreType storeType,
                                   String storeTypeName,
                                   String storeTypeDescription
  ) {
    super(migrateBackupVolume);
    this.storeType = storeType;
    this.storeTypeName = storeTypeName;
    this.storeTypeDescription = storeTypeDescription;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // By default a migration needs an existing bucket configuration id, and threads is optional
    // with the string default "10". The store name is inserted into the example text.
    return new ZxCLIParameter[]{
        new ZxCLIParameter(
            "bucket_configuration_id", "bucketConfigurationId", true, String.class)
            .setExample("UUID for already existing " + storeTypeName
                + " service credentials (zxsuite config global get attribute s3BucketConfigurations)"),
        new ZxCLIParameter("threads", "threads", false, Integer.class).setDefaultValue(
            "10")
    };
  }

  @Override
  public String getModuleName() {
    return ModuleName.BACKUP.toString();
  }

  @Override
  public String getCommandName() {
    return storeTypeName;
  }

  @Override
  public String getDescription() {
    // For example, "Ceph" with no description yields "...to use Ceph store and migrates...", while
    // Local passes "a local mount point" and gets that wording instead.
    return String.format(
        DESCRIPTION_TEMPLATE,
        storeTypeDescription == null
            ? storeTypeName + " store"
            : storeTypeDescription);
  }

  @Override
  public String getUsageExample() {
    // Builds the example from the command names two and one levels up, then this store's name.
    return String.format(
        EXAMPLE_TEMPLATE,
        getParentCommand().getParentCommand().getCommandName(),
        getParentCommand().getCommandName(),
        storeTypeName);
  }

  @Override
  public String getPAPIRequestName() {
    return MigrateBackupVolumeCommand.COMMAND_NAME;
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getProgressTemplate() {
    return MigrateBackupVolumeCommand.sProgressTemplate;
  }

  @Override
  protected void addParamsToRequest(JSONObject request) {
    super.addParamsToRequest(request);
    // storeType is added after the parameters the base class puts into the request.
    request.put("storeType", storeType);
  }
}
