/*
 * Groups the ABQ device and rule commands under one parent, and run on its own it only prints help
 * for its children. getSubCommands builds a fresh list on each call, holding ten children, and
 * passes this command to each one as its parent.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class AbqCommand extends ZxCommand {

  public AbqCommand(MobileCommand mobileCommand) {
    super(mobileCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public String getCommandName() {
    return "ABQ";
  }

  @Override
  public String getDescription() {
    return "Allow/Block/Quarantine mobile devices management";
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Running ABQ without a subcommand sends nothing to the server: it prints the subcommand help
    // and returns 0.
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    List<ZxCommand> commands = new LinkedList<>();
    commands.add(new AbqListCommand(this));
    commands.add(new AbqImportDevicesCommand(this));
    commands.add(new AbqAllowDeviceCommand(this));
    commands.add(new AbqBlockDeviceCommand(this));
    commands.add(new AbqSetDeviceStatusCommand(this));
    commands.add(new AbqDeleteDeviceCommand(this));
    commands.add(new AbqSetNotificationIntervalCommand(this));
    commands.add(new AbqSetRuleCommand(this));
    commands.add(new AbqDeleteRuleCommand(this));
    commands.add(new AbqListRulesCommand(this));

    return commands;
  }
}
