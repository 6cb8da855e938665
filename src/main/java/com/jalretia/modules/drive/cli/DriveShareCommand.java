/*
 * Declares the hidden share subcommand, which sends UpsertShareRequest to ZxDrive to give a target
 * access to a node with an integer acl value. A requester can optionally be supplied.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveShareCommand extends ZxCommand {

  public DriveShareCommand(DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // acl is parsed as an Integer. The usage sample passes 7 after the node path and the target
    // account, matching this order.
    return new ZxCLIParameter[]{
            new ZxCLIParameter("nodeId", "nodeId", true, String.class),
            new ZxCLIParameter("target", "target", true, String.class),
            new ZxCLIParameter("acl", "acl", true, Integer.class),
        new ZxCLIParameter("requester", "requester", false, String.class)
    };
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getCommandName() {
    return "share";
  }

  @Override
  public String getPAPIRequestName() {return "UpsertShareRequest";}

  @Override
  public String getDescription() {
    return "share content";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite drive share user1@example.com/LOCAL_ROOT user2@example.com 7";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
