/*
 * A leaf under the login page command that sets the login page title, globally or for one domain;
 * the module comes from the parent, and the title itself is required.
 */
package com.jalretia.modules.auth.cli.loginpage.title;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "setTitle" for the global login page or for one domain's, given as "domain".
 */
public class SetTitle extends ZxCommand {

  public static final String COMMAND = "setTitle";

  public SetTitle(LoginPageCommand parent) {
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
    return "Set the title of the login page";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // level (key "setTitleClass") and title are required, in that order; domain is optional and
    // used for the domain level.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "setTitleClass", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("title", "title", true, String.class),
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: level "domain", the placeholder {title}, then the optional pair domain example.com.
    return getCommandWithAllParentsAsString() + " domain {title} domain example.com";
  }
}
