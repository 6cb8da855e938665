/*
 * A leaf under the login page command that reads every login page attribute at once. Unlike its
 * siblings, it has no level parameter: only an optional domain, and the description says the
 * global attributes are returned when it is absent.
 */
package com.jalretia.modules.auth.cli.loginpage;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "getConfig": every login page attribute of a domain, or the global ones.
 */
public class GetLoginPageConfig extends ZxCommand {

  public static final String COMMAND = "getConfig";

  public GetLoginPageConfig(LoginPageCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // Delegates to the parent so the request goes to the same module as the other login page
    // commands.
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Get all the login page attributes of a domain, or the global ones";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only one parameter, flagged false; dropping it means the global scope.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // With no level in the schema, " domain example.com" is just the optional domain pair.
    return getCommandWithAllParentsAsString() + " domain example.com";
  }
}
