/*
 * Registers "update" under the credential command: two required parameters pick the credential and
 * three optional ones carry the values to change. Only name, description and schema are defined
 * here; no exec is overridden.
 */
package com.jalretia.modules.auth.cli.credential;

import com.jalretia.modules.auth.cli.CredentialCommand;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.zxcli.ZxCLIParameter;

/**
 * "credential update".
 */
public class UpdateCredentialCommand extends SubCommand<CredentialCommand> {

  public static final String COMMAND = "update";

  public UpdateCredentialCommand(CredentialCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Update label, enabled flag or services of the credential {password_id} of {account}";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // account and password_id are flagged true, so both must be given to find the credential;
    // label, enabled and services are flagged false, so an update may carry any subset of them;
    // enabled is the only Boolean.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "account", true, String.class),
      new ZxCLIParameter("password_id", "password_id", true, String.class),
      new ZxCLIParameter("label", "label", false, String.class),
      new ZxCLIParameter("enabled", "enabled", false, Boolean.class),
      new ZxCLIParameter("services", "services", false, String.class)
    };
  }
}
