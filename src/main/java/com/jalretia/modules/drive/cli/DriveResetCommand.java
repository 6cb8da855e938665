/*
 * Declares the hidden reset subcommand, which sends ResetRequest to ZxDrive for the owner id it
 * takes as its one argument.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveResetCommand extends ZxCommand {

  public DriveResetCommand(DriveCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Keyed on ownerId rather than nodeId. No usage example is overridden here, so whatever
    // ZxCommand supplies is used.
    return new ZxCLIParameter[]{
            new ZxCLIParameter("ownerId", "ownerId", true, String.class),
    };
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getCommandName() {
    return "reset";
  }

  @Override
  public String getPAPIRequestName() {return "ResetRequest";}

  @Override
  public String getDescription() {
    return "restore drive to initial status";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
