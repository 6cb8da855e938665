/*
 * Declares the delete sub-command of the credential command: its name, its help text and a schema
 * of two required string parameters.
 */
package com.jalretia.modules.auth.cli.credential;

import com.jalretia.modules.auth.cli.CredentialCommand;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.zxcli.ZxCLIParameter;

/**
 * "credential delete".
 */
public class DeleteCredentialCommand extends SubCommand<CredentialCommand> {

  public static final String COMMAND = "delete";

  public DeleteCredentialCommand(CredentialCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Delete the credential {password_id} of {account}";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both account and password_id must be given, matching the two placeholders in the
    // description.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "account", true, String.class),
      new ZxCLIParameter("password_id", "password_id", true, String.class)
    };
  }
}
