/*
 * Groups policy commands under policy: listing policies, setting a policy, and trusted device
 * policy settings. Like the other AuthCommand subclasses, exec ignores arguments, prints the
 * subcommand help and returns 0. The constants hold the level values global and domain and the
 * parameter keys level, domain, service and value for the subcommands to share.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.modules.auth.cli.policy.ListPoliciesCommand;
import com.jalretia.modules.auth.cli.policy.PolicyTrustedDeviceCommand;
import com.jalretia.modules.auth.cli.policy.SetPolicyCommand;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class PolicyCommand extends AuthCommand {

  /**
   * DOMAIN_LEVEL and DOMAIN_PARAMETER hold equal strings but are kept separate.
   */
  public static final String GLOBAL_LEVEL = "global";
  public static final String DOMAIN_LEVEL = "domain";
  public static final String LEVEL_PARAMETER = "level";
  public static final String DOMAIN_PARAMETER = "domain";
  public static final String SERVICE_PARAMETER = "service";
  public static final String VALUE_PARAMETER = "value";

  public PolicyCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getDescription() {
    return "Manage policies from CLI";
  }

  @Override
  public String getCommandName() {
    return "policy";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new ListPoliciesCommand(this));
    commands.add(new SetPolicyCommand(this));
    commands.add(new PolicyTrustedDeviceCommand(this));
    return commands;
  }
}
