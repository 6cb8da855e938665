/*
 * Admin CLI command that asks the ZxAdmin module to stop all running operations and empty the
 * operations queue; it overrides no parameter schema.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.zxcli.ZxCommand;

public class DoStopAllOperations extends ZxAdminCommand {
  public DoStopAllOperations(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getUsageExample() {
    return "zxsuite admin doStopAllOperations\n" +
      "Stops all running operations";
  }

  @Override
  public String getCommandName() {
    return "doStopAllOperations";
  }

  @Override
  public String getDescription() {
    return "Stops all running operations and empties the operations queue";
  }
}
