/*
 * A leaf under the login page command that sets the background image from a path, for the global
 * page or one domain. The module comes from the parent; the schema adds a required path to the
 * usual level and domain.
 */
package com.jalretia.modules.auth.cli.loginpage;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "setBackgroundImage" for the global login page or for one domain's, given as "domain".
 */
public class SetBackgroundImage extends ZxCommand {

  public static final String COMMAND = "setBackgroundImage";

  public SetBackgroundImage(LoginPageCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // Same module as the parent login page command.
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Set the background image of the login page";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // level (key "setBackgroundImageClass") and path are required, in that order; domain is
    // optional and only names a domain for the domain level.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "setBackgroundImageClass", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("path", "path", true, String.class),
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: level "domain", then the placeholder {path}, then the optional pair domain
    // example.com.
    return getCommandWithAllParentsAsString() + " domain {path} domain example.com";
  }
}
