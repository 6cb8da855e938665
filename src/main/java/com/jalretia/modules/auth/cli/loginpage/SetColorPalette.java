/*
 * A leaf under the login page command that sets the primary and secondary colours, globally or for
 * one domain. The module comes from the parent; only level is required, so either colour may be
 * sent on its own.
 */
package com.jalretia.modules.auth.cli.loginpage;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "setColorPalette" for the global login page or for one domain's, given as "domain".
 */
public class SetColorPalette extends ZxCommand {

  public static final String COMMAND = "setColorPalette";

  public SetColorPalette(LoginPageCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // Delegates to the parent, keeping every login page leaf on one module.
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Set the primary and secondary colors of the login page";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only level (key "setColorPaletteClass") is flagged true; primary, secondary and domain are
    // all optional, so a call can change one colour and leave the other out.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "setColorPaletteClass", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("primary", "primary", false, String.class),
      new ZxCLIParameter("secondary", "secondary", false, String.class),
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: level "domain", then the placeholders {primary} and {secondary}, then the optional
    // pair domain example.com.
    return getCommandWithAllParentsAsString() + " domain {primary} {secondary} domain example.com";
  }
}
