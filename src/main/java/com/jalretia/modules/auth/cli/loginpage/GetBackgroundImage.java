/*
 * A leaf under the login page command that asks for the background image: its module name comes
 * from the parent, and its schema takes a required level plus an optional domain for the domain
 * case.
 */
package com.jalretia.modules.auth.cli.loginpage;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "getBackgroundImage" for the global login page or for one domain's, given as "domain".
 */
public class GetBackgroundImage extends ZxCommand {

  public static final String COMMAND = "getBackgroundImage";

  public GetBackgroundImage(LoginPageCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // Delegates to the parent, so this command reports the same module as the LoginPageCommand it
    // hangs under.
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Get the background image of the login page";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The user-facing name "level" is paired with the key "getBackgroundImageClass"; domain is
    // flagged false, needed only when level is domain.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "getBackgroundImageClass", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced against the schema: the first "domain" is the level value, then "domain example.com"
    // is the optional domain pair.
    return getCommandWithAllParentsAsString() + " domain domain example.com";
  }
}
