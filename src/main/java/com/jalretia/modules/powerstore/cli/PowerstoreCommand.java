/*
 * Root node for the powerstore commands. With no arguments, exec prints the subcommand help;
 * otherwise it reports the first argument as an invalid action. getSubCommands builds the children
 * with this instance as parent and adapts the shared generic commands through anonymous subclasses
 * that report ZxPowerstore. The description depends on a vendor flag from the PackageVendor
 * instance captured at construction.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.modules.powerstore.cli.createvolume.CreateVolumeCommand;
import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.GetAllModuleOperations;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PowerstoreCommand extends ZxCommand {

  /**
   * Read once from PackageVendor.sInstance in the constructor; getDescription checks its vendor
   * flag on every call.
   */
  private final PackageVendor mPackageVendor;

  public PowerstoreCommand(ZxCommand parentCommand) {
    super(parentCommand);
    mPackageVendor = PackageVendor.sInstance;
  }

  @Override
  public String getModuleName() {
    return "ZxPowerstore";
  }

  /**
   * An empty array prints the subcommand list to standard output and returns 0. Any argument, e.g.
   * {"foo"}, prints the same list and then Invalid action "foo" to standard error and returns 1.
   * Arguments after the first are not reported.
   */
  @Override
  public int exec(String[] args) throws Exception {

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
    return ModuleName.POWERSTORE.getModuleCommandName();
  }

  @Override
  public String getDescription() {
    // The vendor flag only switches between the two module titles.
    if (mPackageVendor.isSoldByZimbra()) {
      return "Commands regarding HSM module";
    } else {
      return "Commands regarding Powerstore module";
    }
  }

  @Override
  public List<ZxCommand> getSubCommands() {

    // A fresh list and fresh child instances are built on every call, each with this command as
    // parent.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    commands.add(new PowerstoreGetCommand(this));
    commands.add(new PowerstoreSetCommand(this));
    commands.add(new GetAllVolumes(this));
    commands.add(new GetHsmPolicy(this));
    commands.add(new SetHsmPolicy(this));
    commands.add(new DoAddHsmPolicy(this));
    commands.add(new DoRemoveHsmPolicy(this));
    commands.add(new CreateVolumeCommand(this));
    commands.add(new DoUpdateVolume(this));
    commands.add(new DoDeleteVolume(this));
    commands.add(new DoMoveBlobs(this));
    commands.add(new DoMoveVolumeBlobs(this));
    commands.add(new DoDeduplicate(this));
    commands.add(new DoCheckBlobs(this));
    commands.add(new DoMailboxMove(this));
    commands.add(new GetMovedMailboxes(this));
    commands.add(new GetNonLocalMailboxes(this));
    commands.add(new DoPurgeMailboxes(this));
    commands.add(new DoDeleteDrivePreviews(this));
    // The operations listing is subclassed inline so that its usage text starts with zxsuite plus
    // the parent's command name and getAllOperations, and so that it reports ZxPowerstore.
    commands.add(new GetAllModuleOperations(this, new ZxGetAllOperationsFormatter()) {
      @Override
      public String getUsageExample() {
        return "zxsuite " +
            getParentCommand().getCommandName()
            + " getAllOperations" + "\n" +
            "Shows all running and queued operations";
      }

      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new PowerstoreMonitorOperation(this));
    commands.add(new DoStopOperation(this));
    commands.add(new DoStopAllOperations(this));
    commands.add(new GetVolumeStats(this));
    // These four service commands are subclassed only to override getModuleName with ZxPowerstore.
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return "ZxPowerstore";
      }
    });
    commands.add(new DoRemoveOrphanedBlobs(this));
    commands.add(new RunBulkDelete(this));
    commands.add(new IndexingCommand(this));

    // After sorting with CommandNameComparator, the order of the add calls above no longer decides
    // the order callers get.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());

    return commands;
  }
}
