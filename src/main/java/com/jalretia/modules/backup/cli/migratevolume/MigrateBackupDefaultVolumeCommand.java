/*
 * Migration target that turns off the external backup volume and moves blobs back to the default
 * backup path. It gives the base a null store type and replaces the schema with one required
 * action argument. It uses its own description and usage text, and adds backup_volume_decommission
 * to the request.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;

class MigrateBackupDefaultVolumeCommand extends AbsMigrateBackupVolume {

  private static final String EXAMPLE_TEMPLATE = "zxsuite %s %s %s start";
  private static final String DESCRIPTION = "Disable the external backup volume feature and migrate blobs to default backup path";
  public static final String COMMAND_NAME = "Default";

  public MigrateBackupDefaultVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, null, COMMAND_NAME);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // No bucket configuration id or threads option is offered here. The only argument is action,
    // sent as command, with "start" as its example.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("action", "command", true, String.class)
            .setExample("start"),
    };
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getUsageExample() {
    return String.format(
        EXAMPLE_TEMPLATE,
        getParentCommand().getParentCommand().getCommandName(),
        getParentCommand().getCommandName(),
        COMMAND_NAME);
  }

  @Override
  protected void addParamsToRequest(JSONObject request) {
    super.addParamsToRequest(request);
    // The flag is sent as the string "true" after the base has added its parameters and storeType.
    request.put("backup_volume_decommission", "true");
  }
}
