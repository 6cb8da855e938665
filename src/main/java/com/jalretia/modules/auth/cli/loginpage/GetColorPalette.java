/*
 * A leaf under the login page command that asks for the colour palette, sharing its module name
 * with the parent and taking a required level and an optional domain.
 */
package com.jalretia.modules.auth.cli.loginpage;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "getColorPalette" for the global login page or for one domain's, given as "domain".
 */
public class GetColorPalette extends ZxCommand {

  public static final String COMMAND = "getColorPalette";

  public GetColorPalette(LoginPageCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // Taken from the parent command, so every login page leaf reports the same module.
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Get the colors of the login page";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // "level" is shown to the user but paired with the key "getColorPaletteClass"; the domain pair
    // is optional and matters only for the domain level.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "getColorPaletteClass", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Reads as level "domain" followed by the optional pair domain example.com.
    return getCommandWithAllParentsAsString() + " domain domain example.com";
  }
}
