/*
 * Declares a hidden doRestoreChat backup command with two optional path parameters, a backup file
 * and a map file. It reports no progress and relies on inherited execution.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoRestoreChat extends ZxBackupCommand {
  public DoRestoreChat(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Neither parameter is required or given a default, which is why the usage example runs the
    // command with no arguments at all.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("chat_backup_file", "chatBackupFile", false, String.class)
        .setExample("/path/to/chat/backup/file"),
      new ZxCLIParameter("map_file", "mapFile", false, String.class)
        .setExample("/path/to/mapfile")
    };
  }

  @Override
  public String getCommandOperationName() {
    return "doRestoreChat";
  }

  @Override
  public String getProgressTemplate() {
    // The template is empty to match isProgressSupported returning false below.
    return "";
  }

  @Override
  public String getCommandName() {
    return "doRestoreChat";
  }


  @Override
  public String getUsageExample() {
    return "zxsuite backup doRestoreChat";
  }

  @Override
  public String getDescription() {
    // The description is assembled from a module name supplied by ModuleName rather than a fixed
    // string.
    return "Perform a restore of " + ModuleName.TEAM.getCommercialName() + " data";
  }

  @Override
  public boolean isProgressSupported() {
    return false;
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
