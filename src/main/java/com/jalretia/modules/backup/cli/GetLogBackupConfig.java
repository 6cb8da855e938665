package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCommand;

/**
 * Provides only help text and name; it keeps the inherited schema and execution.
 */
public class GetLogBackupConfig extends ZxBackupCommand
{

  public GetLogBackupConfig(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite backup getLogBackupConfig\n" +
           "Shows the log backup policies";
  }

  @Override
  public String getDescription()
  {
    return "Shows the log backup policies.";
  }

  @Override
  public String getCommandName()
  {
    return "getLogBackupConfig";
  }
}
