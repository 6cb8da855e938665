/*
 * Defines a "migration" command node that reports the module name "ZxBackup" and exposes five
 * subcommands built in getSubCommands. Run with no arguments, it prints help generated from those
 * subcommands.
 */
package com.jalretia.zxcli.zxmig;

import com.jalretia.modules.backup.cli.DoExport;
import com.jalretia.modules.backup.cli.DoStopAllOperations;
import com.jalretia.modules.backup.cli.DoStopOperation;
import com.jalretia.modules.core.cli.GetAllOperations;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class MigrationCommand extends ZxCommand {

  public MigrationCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxBackup";
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Any argument is rejected with exit status 1, and only the first one is named in the error.
    // With no arguments, the subcommand help is printed and status 0 is returned.
    if(args.length > 0) {
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName() {
    return "migration";
  }

  @Override
  public String getDescription() {
    return "Commands regarding ZxMig module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list and new subcommand objects are built on every call. Each subcommand gets this
    // command as its parent, and they appear in the order added here.
    final LinkedList<ZxCommand> commands = new LinkedList<>();
    commands.add(new DoExport(this));
    commands.add(new GetAllOperations(this, new ZxGetAllOperationsFormatter()));
    commands.add(new MigrationMonitorOperation(this));
    commands.add(new DoStopOperation(this));
    commands.add(new DoStopAllOperations(this));
    return commands;
  }

}
