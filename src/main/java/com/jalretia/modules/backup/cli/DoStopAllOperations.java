/*
 * Declares the doStopAllOperations backup command with no parameter schema of its own. It supplies
 * only a name, a usage example and a description, and execution comes from ZxBackupCommand.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCommand;

public class DoStopAllOperations extends ZxBackupCommand {
  public DoStopAllOperations(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doStopAllOperations\n" +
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
