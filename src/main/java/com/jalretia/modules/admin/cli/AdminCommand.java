/*
 * Defines the top-level admin node of the zxsuite command tree, which does no work itself and,
 * when run, only prints the help built from its sub-command list. getSubCommands puts
 * admin-specific commands together with generic operation and service commands. Each generic
 * command is pinned to the "ZxAdmin" module name by overriding getModuleName. The help generator
 * is given this instance, so a command appears in the listing only after it is added in
 * getSubCommands.
 */
package com.jalretia.modules.admin.cli;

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
 * related to the "admin" module.
 * Will display the list of available sub commands with a brief description
 * if called without any parameter, in which case it will return 0.
 * If called with any parameter will print the list of available commands
 * preceded by an error message and will return 1.
 *
 */
public class AdminCommand extends ZxCommand {

  public AdminCommand(ZxCommand parent) {
    super(parent);
  }


  @Override
  public String getModuleName() {
    // Kept identical to the "ZxAdmin" string returned by the overrides in getSubCommands and by
    // the nested classes below, and to the "module" value the sub-commands put in their requests.
    return "ZxAdmin";
  }


  @Override
  public int exec(String[] args) throws Exception {

    // Only args[0] is reported. For example, args {"foo","bar"} sends the help to stderr, followed
    // by Invalid action "foo", and returns 1. With no arguments the same help goes to stdout and
    // the method returns 0.
    if (args.length > 0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    } else {
      System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    }
    return 0;
  }


  @Override
  public String getCommandName() {
    // The command name comes from the ADMIN module constant, while getModuleName above uses a
    // literal.
    return ModuleName.ADMIN.getModuleCommandName();
  }


  @Override
  public String getDescription() {
    return "Commands regarding " + ModuleName.ADMIN.getCommercialName() + " module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list with new command instances is built on every call, so a caller can modify the
    // result without affecting later calls.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();

    commands.add(new GetDelegationSettings(this));
    commands.add(new DoModifyDelegationSettings(this));
    commands.add(new DoAddDelegationSettings(this));
    commands.add(new DoRemoveDelegationSettings(this));
    commands.add(new GetDomainSettings(this));
    commands.add(new SetDomainSettings(this));
    commands.add(new ResetDomainSettings(this));
    commands.add(new DoRepairAdmin(this));
    commands.add(new DoMigrateAdmin(this));
    commands.add(new DoShowAdminActivity(this));
    commands.add(new AdminSetCommand(this));
    commands.add(new AdminGetCommand(this));
    commands.add(new DoMonthlyReport(this));
    commands.add(new GetMonthlyReport(this));
    commands.add(new DoSetZimletRights(this));

    // Generic commands from the shared packages are subclassed anonymously only to return
    // "ZxAdmin" from getModuleName; this one also supplies its own usage example.
    commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter()) {
      @Override
      public String getUsageExample() {
        return "zxsuite admin getAllOperations\n" +
        "Shows all running and queued operations";
      }

      @Override
      public String  getModuleName() {
        return "ZxAdmin";
      }
    });
    commands.add(new DoStopAllOperations(this));

    commands.add(new DoStopOperation(this));

    commands.add(new AdminMonitorOperation(this));

    commands.add(new DoExportQuotaHistory(this));

    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return "ZxAdmin";
      }
    });

    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return "ZxAdmin";
      }
    });

    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return "ZxAdmin";
      }
    });

    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return "ZxAdmin";
      }
    });

    // Sorting with the command-name comparator means the order of the add calls above does not
    // decide the returned order; the list holds 24 commands.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());
    return commands;
  }

  /**
   * Named nested subclasses pin the generic set, get and monitor commands to "ZxAdmin", just as
   * the anonymous subclasses above do.
   */
  static class AdminSetCommand extends SetCommand {

    public AdminSetCommand(ZxCommand parent) {
      super(parent);
    }

    @Override
    public String getModuleName() {
      return "ZxAdmin";
    }
  }

  static class AdminGetCommand extends GetCommand {

    public AdminGetCommand(ZxCommand parent) {
      super(parent);
    }

    @Override
    public String getModuleName() {
      return "ZxAdmin";
    }
  }

  static class AdminMonitorOperation extends MonitorOperation {

    public AdminMonitorOperation(ZxCommand parent) {
      super(parent);
    }

    @Override
    public String getModuleName() {
      return "ZxAdmin";
    }
  }

}
