/*
 * Declares the hidden info subcommand, which sends InfoRequest to ZxDrive for a node id. The
 * requester is optional, with its third constructor flag false. The usage example is built from
 * the parent chain.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveInfoCommand extends ZxCommand {

  public DriveInfoCommand(DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
            new ZxCLIParameter("nodeId", "nodeId", true, String.class),
      new ZxCLIParameter("requester", "requester", false, String.class),
    };
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getCommandName() {
    return "info";
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getPAPIRequestName() {return "InfoRequest";}

  @Override
  public String getDescription() {
    return "Get info";
  }

  @Override
  public String getUsageExample() {
    StringBuilder cmdPrefix = new StringBuilder(getCommandName());
    ZxCommand cmdParent = getParentCommand();
    // Prepends each ancestor's name and a space until a parent returns null. Under a parent named
    // drive with no parent of its own, this gives "drive info".
    while (cmdParent != null) {
      cmdPrefix.insert(0, cmdParent.getCommandName() + " ");
      cmdParent = cmdParent.getParentCommand();
    }

    StringBuilder builder = new StringBuilder(cmdPrefix.toString());
    // Unlike the link commands, the sample id here carries no account prefix.
    builder.append(" ").append("f8a5a059-0516-4e10-b9ea-349fc49e37f6");
    return builder.toString();
  }
}
