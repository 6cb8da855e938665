/*
 * Groups SAML configuration commands under saml, with the auth command as parent.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.modules.auth.cli.saml.DeleteSamlCommand;
import com.jalretia.modules.auth.cli.saml.GetSamlCommand;
import com.jalretia.modules.auth.cli.saml.ImportSamlCommand;
import com.jalretia.modules.auth.cli.saml.UpdateSamlCommand;
import com.jalretia.zxcli.ZxCommand;

import java.util.Arrays;
import java.util.List;

public class SamlCommand extends ZxCommandGroup {

  public static final String COMMAND_NAME = "saml";

  public SamlCommand(AuthCommand parent) {
    super(parent, COMMAND_NAME);
  }

  @Override
  public String getDescription() {
    return "saml configuration";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries;
    // ValidateSamlCommand comes from this package while the others come from the saml package.
    return Arrays.asList(
      new DeleteSamlCommand(this),
      new ImportSamlCommand(this),
      new GetSamlCommand(this),
      new UpdateSamlCommand(this),
      new ValidateSamlCommand(this)
    );
  }
}
