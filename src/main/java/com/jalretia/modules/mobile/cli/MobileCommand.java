/*
 * Acts as the root of the mobile module's command tree: it names the module, builds the list of
 * sub-commands it dispatches to, and prints their help when run by itself. Each child receives
 * this command as its parent, which lets children compute usage text from the chain. Generic
 * service commands are reused through anonymous subclasses that pin their module to ZxMobile.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.modules.mobile.cli.ldap.AddressBookCommand;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.format.ZxMobileDevicesFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MobileCommand extends ZxCommand {

  public MobileCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Any argument reaching this method is treated as an unknown action: help and the error go to
    // standard error and the exit code is 1; with no arguments, help goes to standard output and
    // the code is 0.
    if (args.length > 0) {
      // print all mobile sub-commands
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }

    // print all mobile sub-commands
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName() {
    return ModuleName.MOBILE.getModuleCommandName();
  }

  @Override
  public String getDescription() {
    return "Commands regarding "+ModuleName.MOBILE.getCommercialName()+" module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A fresh list is built on every call, so each call yields new command instances; the two
    // device commands each get their own ZxMobileDevicesFormatter.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    commands.add(new MobileGetCommand(this));
    commands.add(new MobileSetCommand(this));
    commands.add(new GetDeviceList(this));
    commands.add(new GetDeviceInfo(this, new ZxMobileDevicesFormatter()));
    commands.add(new DoResetAccount(this));
    commands.add(new DoResetDevice(this));
    commands.add(new GetAllDevices(this, new ZxMobileDevicesFormatter()));
    commands.add(new DoRemoveDevice(this));
    commands.add(new GetLoggerList(this));
    commands.add(new DoRemoveLogger(this));
    commands.add(new DoAddAccountLogger(this));
    commands.add(new SetProvisioning(this));
    commands.add(new GetProvisioning(this));
    commands.add(new GetAllEASFilters(this));
    commands.add(new DoAddEASFilter(this));
    commands.add(new DoDeleteEASFilter(this));
    commands.add(new DoMoveEASFilter(this));
    commands.add(new DoSimulateSync(this));
    commands.add(new DoResumeDeviceSync(this));
    commands.add(new DoSuspendDeviceSync(this));
    commands.add(new DoWipeDevice(this));
    commands.add(new SetSharedFolderSync(this));
    commands.add(new DisableFolderSyncCommand(this));
    commands.add(new AbqCommand(this));
    commands.add(new SetABQMessage(this));
    commands.add(new DeleteABQMessage(this));
    commands.add(new GetABQMessage(this));
    commands.add(new DuplicateABQMessage(this));
    commands.add(new InitABQMessage(this));
    // The anonymous subclasses change only getModuleName, so the shared start, stop, list and
    // restart service commands act on ZxMobile.
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return "ZxMobile";
      }
    });
    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return "ZxMobile";
      }
    });
    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return "ZxMobile";
      }
    });
    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return "ZxMobile";
      }
    });
    commands.add(new AddressBookCommand(this));
    // Sorting with CommandNameComparator sets the final order, so the insertion order above does
    // not carry over to the returned list.
    Collections.sort(commands, new CommandNameComparator());

    return commands;
  }
}
