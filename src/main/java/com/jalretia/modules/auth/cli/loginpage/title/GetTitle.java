/*
 * A leaf under the login page command that asks for the login page title, with its module taken
 * from the parent and a required level plus an optional domain.
 */
package com.jalretia.modules.auth.cli.loginpage.title;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "getTitle" for the global login page or for one domain's, given as "domain".
 */
public class GetTitle extends ZxCommand {

  public static final String COMMAND = "getTitle";

  public GetTitle(LoginPageCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // Delegates to the parent so every login page leaf reports one module.
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Get the title of the login page";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // "level" is paired with the key "getTitleClass" and accepts global or domain; domain is
    // optional.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "getTitleClass", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: "domain" as the level, then "domain example.com" as the optional domain pair.
    return getCommandWithAllParentsAsString() + " domain domain example.com";
  }
}
