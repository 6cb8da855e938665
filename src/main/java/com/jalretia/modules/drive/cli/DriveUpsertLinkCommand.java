/*
 * Declares the hidden doUpsertLink subcommand, which sends UpsertLinkRequest to ZxDrive to
 * generate or update a node link. Besides the node, only public is flagged true; password and
 * expireDate are optional, and expireDate is a Long.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveUpsertLinkCommand extends ZxCommand {

  public DriveUpsertLinkCommand(DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
            new ZxCLIParameter("nodeId", "nodeId", true, String.class),
            new ZxCLIParameter("public", "public", true, Boolean.class),
            new ZxCLIParameter("password", "password", false, String.class),
            new ZxCLIParameter("expireDate", "expireDate", false, Long.class),
    };
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getCommandName() {
    return "doUpsertLink";
  }

  @Override
  public String getPAPIRequestName() {return "UpsertLinkRequest";}

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getDescription() {
    return "Generate or update a node link";
  }

  @Override
  public String getUsageExample() {
    StringBuilder cmdPrefix = new StringBuilder(getCommandName());
    ZxCommand cmdParent = getParentCommand();
    // Prepends ancestor names while walking up until there is no parent, so the prefix always ends
    // with doUpsertLink.
    while (cmdParent != null) {
      cmdPrefix.insert(0, cmdParent.getCommandName() + " ");
      cmdParent = cmdParent.getParentCommand();
    }

    StringBuilder builder = new StringBuilder(cmdPrefix.toString());
    // The trailing true fills public, the second parameter in the schema; the optional password
    // and expireDate are left out.
    builder.append(" ").append("user@example.com/f8a5a059-0516-4e10-b9ea-349fc49e37f6 true");
    return builder.toString();
  }
}
