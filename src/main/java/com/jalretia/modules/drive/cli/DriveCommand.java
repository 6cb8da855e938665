/*
 * Root "drive" command of the command line: it does no work itself and only prints the help built
 * from its subcommands. The subcommand list is rebuilt on every getSubCommands call, and each
 * entry gets this command as its parent. The shared generic commands (operations, monitor, get,
 * set, start, stop, restart, services) are anonymous subclasses whose only change is to report
 * "ZxDrive" as their module. The list is sorted by command name before it is returned.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.GetAllModuleOperations;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetCommand;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.common.MonitorOperation;
import com.jalretia.zxcli.common.SetCommand;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This is an entry point to the command line interface for all the commands
 * related to the "drive" module.
 * Will display the list of available sub commands with a brief description
 * if called without any parameter, in which case it will return 0.
 * If called with any parameter will print the list of available commands
 * preceded by an error message and will return 1.
 */
public class DriveCommand extends ZxCommand {
  public DriveCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // The same literal is repeated in every anonymous subcommand below, so a change to it has to
    // be made in all of them.
    return "ZxDrive";
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Any argument at all takes the error path: the help goes to stderr first, then the line
    // naming args[0], and the exit code is 1.
    if (args.length > 0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    } else {
      // With no arguments the same help goes to stdout instead and the method returns 0.
      System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    }
    return 0;
  }

  @Override
  public String getCommandName() {
    // Command name and commercial name come from the module enum, so they follow it rather than
    // local literals.
    return ModuleName.DRIVE.getModuleCommandName();
  }

  @Override
  public String getDescription() {
    return "Commands regarding " + ModuleName.DRIVE.getCommercialName() + " module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list is built on every call, so callers get their own copy to sort or change.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    commands.add(new DriveGetAclCommand(this));
    commands.add(new DriveGetAllShareCommand(this));
    commands.add(new DriveGetLinkCommand(this));
    commands.add(new DriveImportCommand(this));
    commands.add(new DriveIndexCommand(this));
    commands.add(new DriveInfoCommand(this));
    commands.add(new DriveListCommand(this));
    commands.add(new DriveListVersionsCommand(this));
    commands.add(new DriveRemoveLinkCommand(this));
    commands.add(new DriveResetCommand(this));
    commands.add(new DriveSearchCommand(this));
    commands.add(new DriveShareCommand(this));
    commands.add(new DriveUploadCommand(this));
    commands.add(new DriveUpsertLinkCommand(this));
    commands.add(new DumpSessions(this));
    // Beyond the module name, this one also supplies its own usage example text.
    commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter()) {
      @Override
      public String getUsageExample() {
        return "zxsuite drive getAllOperations\n" +
        "Shows all running and queued operations";
      }
      @Override
      public String getModuleName() {
        return "ZxDrive";
      }
    });
    commands.add(new MonitorOperation(this) {
      @Override
      public String getModuleName() {
        return "ZxDrive";
      }
    });
    commands.add(new GetCommand(this) {
      @Override
      public String getModuleName() {
        return "ZxDrive";
      }
    });
    commands.add(new SetCommand(this) {
      @Override
      public String getModuleName() {
        return "ZxDrive";
      }
    });
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return "ZxDrive";
      }
    });
    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return "ZxDrive";
      }
    });
    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return "ZxDrive";
      }
    });
    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return "ZxDrive";
      }
    });
    // Sorting by name makes the help order independent of the order of the adds above.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());
    return commands;
  }
}
