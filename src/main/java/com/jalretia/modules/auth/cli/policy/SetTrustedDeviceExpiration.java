/*
 * Works as a grouping node for setting trusted-device expiration, with global and domain children.
 * On its own it does no work: exec only prints the help text for its subcommands.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.modules.auth.cli.AuthCommand;
import com.jalretia.modules.auth.cli.PolicyCommand;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class SetTrustedDeviceExpiration extends AuthCommand {

  public static final String ACTION = "setExpiration";

  public SetTrustedDeviceExpiration(final PolicyCommand parent) {
    super(parent);
  }

  @Override
  public int exec(final String[] args) throws Exception {
    // Runs when no subcommand is given; it prints the children's help and returns 0, which is not
    // an error code.
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getDescription() {
    return "Set expiration of trusted device";
  }

  @Override
  public String getCommandName() {
    return ACTION;
  }

  @Override
  public String getUsageExample() {
    // Built from the parent's command name rather than from the full parent chain that the leaf
    // commands use.
    return "zxsuite " + getParentCommand().getCommandName() + " policy ";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    final List<ZxCommand> commands = new ArrayList<>();
    // The global child is added before the domain child.
    commands.add(new SetGlobalTrustedDeviceExpiration(this));
    commands.add(new SetDomainTrustedDeviceExpiration(this));
    return commands;
  }
}
