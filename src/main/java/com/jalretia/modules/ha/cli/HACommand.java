/*
 * The root "ha" command of the CLI and the base class of the HA subcommands in this package. Run
 * without arguments, it prints help for its subcommands and returns 0. Any argument is treated as
 * an unknown action: help and an error go to stderr and it returns 1. getSubCommands combines the
 * generic service-control commands, each pinned to the "ZxHA" module name by an anonymous
 * subclass, with this package's replica commands, sorted by name.
 */
package com.jalretia.modules.ha.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.common.MonitorOperation;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HACommand extends ZxCommand {

  /**
   * Used only to put the vendor's commercial name in the description.
   */
  private final PackageVendor mPackageVendor = PackageVendor.sInstance;

  public HACommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxHA";
  }

  @Override
  public int exec(String[] args) throws Exception {
    // The subclasses shown here override exec, so this check applies to the bare command. For
    // example, "ha foo" prints help and returns 1.
    if (args.length > 0) {
      System.err.println(
         new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action " + '"' + args[0] + '"');
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName() {
    return ModuleName.HA.getModuleCommandName();
  }

  @Override
  public String getDescription() {
    return
        "Commands regarding " + mPackageVendor.getCommercialName() + " Active Replica package"
            + " [ALPHA]";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A fresh list and fresh command objects are built on every call.
    final LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return "ZxHA";
      }
    });
    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return "ZxHA";
      }
    });
    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return "ZxHA";
      }
    });
    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return "ZxHA";
      }
    });
    commands.add(new SetAccountDestinationCommand(this));
    commands.add(new RemoveAccountDestinationCommand(this));
    commands.add(new PromoteAccountsCommand(this));
    commands.add(new GetAccountStatusCommand(this));
    // This one takes its module name from ModuleName.HA instead of the "ZxHA" literal used above.
    commands.add(new MonitorOperation(this) {
      @Override
      public String getModuleName() {
        return ModuleName.HA.getModuleName();
      }
    });
    commands.add(new PauseReplicasCommand(this));
    commands.add(new RestartReplicasCommand(this));
    // Sorting by command name makes the listed order independent of the order of the add calls.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());
    return commands;
  }
}
