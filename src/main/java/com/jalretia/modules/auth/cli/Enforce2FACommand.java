/*
 * Groups the commands that set and read 2FA enforcement under enforce2FA. It extends AuthCommand
 * for the module name but overrides exec to always print its subcommand help and return 0, even
 * when arguments are given. The public constants hold level values and parameter keys for its
 * subcommands.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.modules.auth.cli.policy.GetEnforce2FACommand;
import com.jalretia.modules.auth.cli.policy.SetEnforce2FACommand;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class Enforce2FACommand extends AuthCommand {

  /**
   * COS_LEVEL and COS_PARAMETER, like ACCOUNT_LEVEL and ACCOUNT_PARAMETER, hold equal strings but
   * are separate constants, one for a level value and one for a parameter key.
   */
  public static final String COS_LEVEL = "cos";
  public static final String ACCOUNT_LEVEL = "account";
  public static final String LEVEL_PARAMETER = "level";
  public static final String COS_PARAMETER = "cos";
  public static final String ACCOUNT_PARAMETER = "account";
  public static final String VALUE_PARAMETER = "value";
  public static final String ENFORCE_2_FA = "enforce2FA";

  public Enforce2FACommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }


  @Override
  public String getDescription() {
    return "Enforce 2FA for cos/account from CLI";
  }

  @Override
  public String getCommandName() {
    return ENFORCE_2_FA;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new SetEnforce2FACommand(this));
    commands.add(new GetEnforce2FACommand(this));
    return commands;
  }
}
