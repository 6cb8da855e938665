/*
 * Groups the trusted-device subcommands under the policy command tree as the "trustedDevice" node.
 * It holds no state of its own and only passes its parent up to the superclass.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.modules.auth.cli.PolicyCommand;
import com.jalretia.zxcli.ZxCommand;

import java.util.ArrayList;
import java.util.List;

public class PolicyTrustedDeviceCommand extends PolicyCommand {

  public final static String ACTION = "trustedDevice";


  public PolicyTrustedDeviceCommand(
    PolicyCommand parent
  ) {
    super(parent);
  }

  @Override
  public String getDescription() {
    return "Manage trusted devices  from from CLI";
  }

  @Override
  public String getCommandName() {
    return ACTION;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite auth policy trustedDevice";
  }

  /**
   * Builds a new list on each call, with the set command before the get command, which is the
   * order in which they are added.
   */
  @Override
  public List<ZxCommand> getSubCommands() {
    final List<ZxCommand> commands = new ArrayList<>();
    commands.add(new SetTrustedDeviceExpiration(this));
    commands.add(new GetTrustedDeviceExpiration(this));
    return commands;
  }

}
