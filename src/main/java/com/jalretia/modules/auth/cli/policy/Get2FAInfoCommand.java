/*
 * A leaf under the auth command that asks for the 2FA state of one account; the module comes from
 * the parent, and the schema has a single required account. No exec is overridden here.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.modules.auth.cli.AuthCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.Collections;
import java.util.List;

/**
 * Sends "get2FAInfo": the second-factor state of an account.
 */
public class Get2FAInfoCommand extends ZxCommand {

  public static final String COMMAND = "get2FAInfo";

  public Get2FAInfoCommand(AuthCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // Delegates to the parent AuthCommand for the module name.
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Get the 2FA information of {account}";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The only parameter, flagged required.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "account", true, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    return getCommandWithAllParentsAsString() + " user@example.com";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // Empty, so this command is a leaf.
    return Collections.emptyList();
  }
}
