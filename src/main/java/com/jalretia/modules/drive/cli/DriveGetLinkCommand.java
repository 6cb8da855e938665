/*
 * Declares the hidden doGetLink subcommand, which sends GetLinkRequest to ZxDrive for a single
 * node id. Its usage example is built from the current chain of parent commands.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveGetLinkCommand extends ZxCommand {

  public DriveGetLinkCommand(DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
            new ZxCLIParameter("nodeId", "nodeId", true, String.class),
    };
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getCommandName() {
    return "doGetLink";
  }

  @Override
  public String getPAPIRequestName() {return "GetLinkRequest";}

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getDescription() {
    return "Get a node link";
  }

  @Override
  public String getUsageExample() {
    StringBuilder cmdPrefix = new StringBuilder(getCommandName());
    ZxCommand cmdParent = getParentCommand();
    // Walks up the parents, prepending each one's name and a space, so a parent named drive with
    // no parent of its own yields "drive doGetLink".
    while (cmdParent != null) {
      cmdPrefix.insert(0, cmdParent.getCommandName() + " ");
      cmdParent = cmdParent.getParentCommand();
    }

    StringBuilder builder = new StringBuilder(cmdPrefix.toString());
    // The sample node is given as an account and an id joined by a slash.
    builder.append(" ").append("user@example.com/f8a5a059-0516-4e10-b9ea-349fc49e37f6");
    return builder.toString();
  }
}
