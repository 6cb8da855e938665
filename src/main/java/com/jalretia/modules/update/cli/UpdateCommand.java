/*
 * Builds the update module's command-line root. getSubCommands returns fresh generic service
 * commands, each bound to the update module's name and sorted by command name. exec only prints
 * the sub-command help, to stdout with no arguments or to stderr together with the unmatched first
 * argument.
 */
package com.jalretia.modules.update.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Root command of the update module: its services (the update check, the first-check notifier
 * and the download of updates) are listed, started and stopped here. Called without arguments it
 * prints its sub-commands and returns 0; with an argument that matched none it returns 1.
 */
public class UpdateCommand extends ZxCommand {

  public UpdateCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return ModuleName.UPDATE.getModuleName();
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Any argument that reaches here matched no sub-command, so it is reported as invalid, and
    // only the first one is named.
    if (args.length > 0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName() {
    return ModuleName.UPDATE.getModuleCommandName();
  }

  @Override
  public String getDescription() {
    return "Commands regarding " + ModuleName.UPDATE.getCommercialName() + " module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list is built on each call, so a caller may change it without affecting later calls.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    // Each generic service command is subclassed only to return the update module's name from
    // getModuleName.
    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return ModuleName.UPDATE.getModuleName();
      }
    });
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.UPDATE.getModuleName();
      }
    });
    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.UPDATE.getModuleName();
      }
    });
    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.UPDATE.getModuleName();
      }
    });
    // Sorted with CommandNameComparator so the help lists sub-commands by name rather than in the
    // order they were added.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());
    return commands;
  }
}
