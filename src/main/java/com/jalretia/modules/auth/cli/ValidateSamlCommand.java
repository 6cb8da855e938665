/*
 * Declares the validate sub-command of the SAML command: its name, its help text, a single
 * required string parameter named file, and a usage example built from its parent commands.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.zxcli.ZxCLIParameter;

/**
 * "saml validate": checks a SAML settings file without storing it.
 */
public class ValidateSamlCommand extends SubCommand<SamlCommand> {

  public static final String COMMAND = "validate";

  public ValidateSamlCommand(SamlCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Validate a saml configuration file";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("file", "file", true, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // The example is the full command chain followed by a sample path.
    return getCommandWithAllParentsAsString() + " /tmp/saml.json";
  }
}
