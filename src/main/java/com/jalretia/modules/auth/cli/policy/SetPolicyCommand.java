/*
 * Builds the "set" policy node, whose children are created from the Credential.Service enum, so
 * each service gets its own set-policy subcommand.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.modules.auth.cli.PolicyCommand;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.zxcli.ZxCommand;

import java.util.ArrayList;
import java.util.List;

public class SetPolicyCommand extends PolicyCommand {

  public static final String ACTION = "setPolicy";

  public SetPolicyCommand(
    PolicyCommand parent
  ) {
    super(parent);
  }

  @Override
  public String getDescription() {
    return "Set policies from CLI";
  }

  @Override
  public String getCommandName() {
    return "set";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    final List<ZxCommand> commands = new ArrayList<>();
    // Builds one GenericSetPolicyCommand per Service constant, in enum order. A newly added
    // constant therefore gets a subcommand with no change here.
    final Credential.Service[] services = Credential.Service.values();
    for (final Credential.Service service : services) {
      commands.add(new GenericSetPolicyCommand(this, service));
    }
    return commands;
  }

}
