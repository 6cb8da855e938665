/*
 * A leaf under the login page command that sets the URL the logo links to, globally or for one
 * domain. The new URL is a required string; the module comes from the parent.
 */
package com.jalretia.modules.auth.cli.loginpage.logourl;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "setSkinLogoURL" for the global login page or for one domain's, given as "domain".
 */
public class SetSkinLogoURL extends ZxCommand {

  public static final String COMMAND = "setSkinLogoURL";

  public SetSkinLogoURL(LoginPageCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // Same module as the parent, so get and set reach the same place.
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Set the URL the login page logo links to";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // "level" pairs with the key "setSkinLogoURLClass" and "skin_logo_url" with "skinLogoUrl";
    // both are required, and domain is optional.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "setSkinLogoURLClass", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("skin_logo_url", "skinLogoUrl", true, String.class),
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: level "domain", the placeholder {skin_logo_url}, then the optional pair domain
    // example.com.
    return getCommandWithAllParentsAsString() + " domain {skin_logo_url} domain example.com";
  }
}
