/*
 * Registers "list" under the credential command, with one required parameter: the account whose
 * credentials are listed.
 */
package com.jalretia.modules.auth.cli.credential;

import com.jalretia.modules.auth.cli.CredentialCommand;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.zxcli.ZxCLIParameter;

/**
 * "credential list".
 */
public class ListCredentialsCommand extends SubCommand<CredentialCommand> {

  /**
   * The name this subcommand is matched by under its credential parent; getCommandName returns it
   * unchanged.
   */
  public static final String COMMAND = "list";

  public ListCredentialsCommand(CredentialCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "List the credentials of {account}";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The single parameter, flagged required; no other option is accepted.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "account", true, String.class)
    };
  }
}
