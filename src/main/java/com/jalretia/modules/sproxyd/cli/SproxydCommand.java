/*
 * Root zxsuite command of the sproxyd module, offering getAllOperations and monitor sub-commands
 * bound to this module.
 */
package com.jalretia.modules.sproxyd.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.GetAllModuleOperations;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.MonitorOperation;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Root command of the sproxyd module. Called without arguments it prints its sub-commands and
 * returns 0; with an argument that matched no sub-command it prints them to stderr and returns 1.
 */
public class SproxydCommand extends ZxCommand {

  public SproxydCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return ModuleName.SPROXYD.getModuleName();
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Arguments that reach exec matched no sub-command, so the first one is reported as an invalid
    // action below the help.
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
    return ModuleName.SPROXYD.getModuleCommandName();
  }

  @Override
  public String getDescription() {
    return "Commands regarding " + ModuleName.SPROXYD.getCommercialName() + " module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    // The anonymous override binds the generic command to this module's name and gives its usage
    // example, built from the parent command's name.
    commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter()) {
      @Override
      public String getUsageExample() {
        return "zxsuite " + getParentCommand().getCommandName() + " getAllOperations\n" +
          "Shows all running and queued operations";
      }

      @Override
      public String getModuleName() {
        return ModuleName.SPROXYD.getModuleName();
      }
    });
    // As with getAllOperations, getModuleName is overridden so the generic monitor command works
    // on this module.
    commands.add(new MonitorOperation(this) {
      @Override
      public String getModuleName() {
        return ModuleName.SPROXYD.getModuleName();
      }
    });
    // Sorted by command name, so help lists sub-commands in that order whatever the insertion
    // order. A new list is built on every call.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());
    return commands;
  }
}
