/*
 * Declares the dumpSessions subcommand, which sends dumpSessions to the drive module with no
 * parameters and names all_servers as its host.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;

public class DumpSessions extends ZxCommand {

  public DumpSessions(final DriveCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public String getModuleName() {
    // Takes the module name from ModuleName.DRIVE instead of the ZxDrive literal the other
    // subcommands return.
    return ModuleName.DRIVE.getModuleName();
  }

  @Override
  public String getCommandName() {
    return "dumpSessions";
  }

  @Override
  public String getDescription() {
    return "Dump Drive sessions";
  }

  @Override
  public String getPAPIRequestName() {
    return "dumpSessions";
  }

  @Override
  public String getHost() {
    return "all_servers";
  }
}
