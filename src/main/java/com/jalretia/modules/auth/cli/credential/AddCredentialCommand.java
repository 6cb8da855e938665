/*
 * Declares the add sub-command of the credential command, described as adding an application
 * password: its name, its help text and its parameter schema.
 */
package com.jalretia.modules.auth.cli.credential;

import com.jalretia.modules.auth.cli.CredentialCommand;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.zxcli.ZxCLIParameter;

/**
 * "credential add".
 */
public class AddCredentialCommand extends SubCommand<CredentialCommand> {

  public static final String COMMAND = "add";

  public AddCredentialCommand(CredentialCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Add a credential (application password) to {account}";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only account is required. label, password and the qrcode flag are optional, with the flag
    // typed as Boolean and the others as strings.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "account", true, String.class),
      new ZxCLIParameter("label", "label", false, String.class),
      new ZxCLIParameter("password", "password", false, String.class),
      new ZxCLIParameter("qrcode", "qrcode", false, Boolean.class)
    };
  }
}
