/*
 * Declares the hidden doRemoveLink subcommand, which sends RemoveLinkRequest to ZxDrive for one
 * node id. Its usage example is assembled from the chain of parent commands.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveRemoveLinkCommand extends ZxCommand {

  public DriveRemoveLinkCommand(DriveCommand driveCommand) {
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
    return "doRemoveLink";
  }

  @Override
  public String getPAPIRequestName() {return "RemoveLinkRequest";}

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getDescription() {
    return "Remove a node link";
  }

  @Override
  public String getUsageExample() {
    StringBuilder cmdPrefix = new StringBuilder(getCommandName());
    ZxCommand cmdParent = getParentCommand();
    // Each pass prepends the current parent's name and a space. The nearest parent therefore ends
    // up right before doRemoveLink, and the topmost one comes first.
    while (cmdParent != null) {
      cmdPrefix.insert(0, cmdParent.getCommandName() + " ");
      cmdParent = cmdParent.getParentCommand();
    }

    StringBuilder builder = new StringBuilder(cmdPrefix.toString());
    // The node is written as an account and an id joined by a slash, the same form the link
    // commands use.
    builder.append(" ").append("user@example.com/f8a5a059-0516-4e10-b9ea-349fc49e37f6");
    return builder.toString();
  }
}
