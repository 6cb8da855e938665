/*
 * Declares the hidden getAcl subcommand under the drive parent. It maps to the GetACLRequest
 * request of the ZxDrive module and takes a node id plus a requester, both built with the third
 * constructor flag set to true.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveGetAclCommand extends ZxCommand {

  public DriveGetAclCommand(DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The usage example supplies values in this same order: the node path first, then the
    // requester account.
    return new ZxCLIParameter[]{
            new ZxCLIParameter("nodeId", "nodeId", true, String.class),
            new ZxCLIParameter("requester", "requester", true, String.class)
    };
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getCommandName() {
    return "getAcl";
  }

  @Override
  public String getPAPIRequestName() {return "GetACLRequest";}

  @Override
  public String getDescription() {
    return "share content";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite drive getAcl user1@example.com/LOCAL_ROOT user2@example.com";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
