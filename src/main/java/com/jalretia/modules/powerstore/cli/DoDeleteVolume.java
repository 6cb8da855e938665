/*
 * Declares doDeleteVolume for the powerstore module, which removes one named volume from the
 * server. It supplies only the schema, the names and the help text.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoDeleteVolume extends ZxPowerstoreCommand {

  public DoDeleteVolume(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only volume_name is required, and the example passes it positionally. ignore_drive defaults
    // to false and delete_drive_previews to true.
    return new ZxCLIParameter[] {
          new ZxCLIParameter("volume_name", "volumeName", true, String.class),
          new ZxCLIParameter("ignore_drive", "ignoreDrive", false, Boolean.class)
              .setDefaultValue("false"),
          new ZxCLIParameter("delete_drive_previews", "deleteDrivePreviews", false, Boolean.class)
              .setDefaultValue("true")
        };
  }

  @Override
  public String getUsageExample() {
    return "zxsuite " + this.getParentCommand().getCommandName() + " dodeletevolume hsm\n"
        + "Deletes volume with name hsm";
  }

  @Override
  public String getDescription() {
    return "Delete a specific volume on the server";
  }

  @Override
  public String getCommandName() {
    return "doDeleteVolume";
  }
}
