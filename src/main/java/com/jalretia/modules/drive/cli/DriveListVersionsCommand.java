/*
 * Declares the hidden listVersions subcommand, which sends ListVersionsRequest to ZxDrive for a
 * node id with an optional requester.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveListVersionsCommand extends ZxCommand {
  public DriveListVersionsCommand(DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Has the same shape as the list command's schema: nodeId is flagged true and requester false,
    // so the usage sample gives only the node path.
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
    return "listVersions";
  }

  @Override
  public String getPAPIRequestName() {
    return "ListVersionsRequest";
  }

  @Override
  public String getDescription() {
    return "list all file versions";
  }

  @Override
  public String getUsageExample() {
    // The sample is a fixed string and does not follow the parent chain, unlike info.
    return "zxsuite drive listVersions user@example.com/LOCAL_ROOT";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
