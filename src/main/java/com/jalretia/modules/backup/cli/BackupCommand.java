/*
 * Defines the root "backup" command of the CLI. It gathers the module's commands, builds the list
 * fresh on each call and returns it sorted by name. The shared service, operation, get, set and
 * monitor commands come from a common package and are tied to this module by overriding
 * getModuleName.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.modules.backup.cli.migratevolume.MigrateBackupVolumeCommand;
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
import com.jalretia.zxcli.format.ZxGetBackupInfoFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Entry point of the command line interface for the commands of the "backup" module. Without
 * arguments it lists the sub commands and returns 0; with an argument, which can only be an
 * unknown sub command, it prints the list with an error and returns 1.
 */
public class BackupCommand extends ZxCommand {

  public BackupCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return ModuleName.BACKUP.getModuleName();
  }

  @Override
  public int exec(String[] args) throws Exception {
    if (args.length > 0) {
      // The help goes to standard error with the message, so output piped from a failed call holds
      // no listing.
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    } else {
      // With no arguments the same listing goes to standard output, and the command still
      // succeeds.
      System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    }
    return 0;
  }

  @Override
  public String getCommandName() {
    // The command word comes from getModuleCommandName, while getModuleName gives the module
    // identifier that requests are routed by; the two are separate values.
    return ModuleName.BACKUP.getModuleCommandName();
  }

  @Override
  public String getDescription() {
    // Uses the commercial name, so the help text shows the product name rather than the command
    // word.
    return "Commands regarding " + ModuleName.BACKUP.getCommercialName() + " module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // Built anew on each call, so the subcommands hold no state between invocations.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();

    commands.add(new DoSmartScanBackup(this));
    commands.add(new DoRestoreOnNewAccount(this));
    commands.add(new DoUndelete(this));
    commands.add(new DoRawRestore(this));
    commands.add(new DoRestoreBlobs(this));
    commands.add(new DoRestoreChat(this));
    commands.add(new DoCoherencyCheck(this));
    commands.add(new DoExport(this));
    commands.add(new GetAccountInfo(this));
    commands.add(new GetAccountQuotaUsage(this));
    commands.add(new GetAvailableAccountsCommand(this));
    commands.add(new GetAvailableDomains(this));
    // The info command gets its own formatter, which shapes how the backup information is printed.
    commands.add(new GetBackupInfo(this, new ZxGetBackupInfoFormatter()));
    commands.add(new GetCOSBackupStatus(this));
    commands.add(new GetItem(this));
    commands.add(new GetLogBackupConfig(this));
    commands.add(new GetMap(this));
    commands.add(new GetServerConfig(this));
    // Its store-type subcommands derive from AbsRetrieveMetadataFromVolume and take this command
    // as their parent.
    commands.add(new RetrieveMetadataFromArchive(this));
    commands.add(new UpdateBackupVolumeCommand(this));
    commands.add(new MigrateBackupVolumeCommand(this));
    commands.add(new DoStopAllOperations(this));
    commands.add(new DoStopOperation(this));

    // The anonymous subclasses override getModuleName so the shared command targets this module.
    // Without the override it would not report the backup module. This one also gives a usage
    // example for the backup module.
    commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter()) {
      @Override
      public String getUsageExample() {
        return "zxsuite backup getAllOperations\n" +
        "Shows all running and queued operations";
      }

      @Override
      public String getModuleName() {
        return ModuleName.BACKUP.getModuleName();
      }
    });

    commands.add(new BackupMonitorOperation(this));
    commands.add(new BackupSetCommand(this));
    commands.add(new BackupGetCommand(this));

    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.BACKUP.getModuleName();
      }
    });

    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.BACKUP.getModuleName();
      }
    });

    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return ModuleName.BACKUP.getModuleName();
      }
    });

    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return ModuleName.BACKUP.getModuleName();
      }
    });

    // The help listing follows the comparator's order by command name, not the order in which the
    // commands are added above.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());
    return commands;
  }

  /**
   * The shared get, set and monitor commands, reporting this module's name.
   */
  static class BackupSetCommand extends SetCommand {

    public BackupSetCommand(ZxCommand parent) {
      super(parent);
    }

    @Override
    public String getModuleName() {
      return ModuleName.BACKUP.getModuleName();
    }
  }

  static class BackupGetCommand extends GetCommand {

    public BackupGetCommand(ZxCommand parent) {
      super(parent);
    }

    @Override
    public String getModuleName() {
      return ModuleName.BACKUP.getModuleName();
    }
  }

  static class BackupMonitorOperation extends MonitorOperation {

    public BackupMonitorOperation(ZxCommand parent) {
      super(parent);
    }

    @Override
    public String getModuleName() {
      return ModuleName.BACKUP.getModuleName();
    }
  }

}
