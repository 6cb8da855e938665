/*
 * Groups TOTP commands under totp, with subcommands to generate, list and delete TOTP entries.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.modules.auth.cli.totp.DeleteTotpCommand;
import com.jalretia.modules.auth.cli.totp.GenerateTotpCommand;
import com.jalretia.modules.auth.cli.totp.ListTotpCommand;
import com.jalretia.zxcli.ZxCommand;

import java.util.ArrayList;
import java.util.List;

public class TotpCommand extends ZxCommandGroup  {

  public static final String COMMAND_NAME = "totp";

  public TotpCommand(AuthCommand parent) {
    super(parent, COMMAND_NAME);
  }

  @Override
  public String getDescription() {
    return "Manage TOTP from CLI";
  }

  @Override
  public String getUsageExample() {
    // Unlike TokenCommand's example, this string ends with a space after totp.
    return "zxsuite " + getParentCommand().getCommandName() + " totp ";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A fresh list is built per call, in generate, list, delete order.
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new GenerateTotpCommand(this));
    commands.add(new ListTotpCommand(this));
    commands.add(new DeleteTotpCommand(this));
    return commands;
  }
}
