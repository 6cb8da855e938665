/*
 * Declares the hidden getAllShares subcommand, which sends GetAllShareRequest to the ZxDrive
 * module without any arguments.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveGetAllShareCommand extends ZxCommand {

  public DriveGetAllShareCommand(DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Returns an empty array rather than null, so code walking the schema sees zero parameters;
    // the usage example matches by naming only the command.
    return new ZxCLIParameter[0];
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getCommandName() {
    return "getAllShares";
  }

  @Override
  public String getPAPIRequestName() {return "GetAllShareRequest";}

  @Override
  public String getDescription() {
    return "Get all local database shares";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite drive getAllShares";
  }
  @Override
  public boolean isHidden() {
    return true;
  }

}
