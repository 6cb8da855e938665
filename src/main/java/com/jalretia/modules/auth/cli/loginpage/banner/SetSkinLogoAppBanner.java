/*
 * A leaf under the login page command that sets the app banner logo, globally or for one domain.
 * The new value is a required string named skin_logo_app_banner; the module comes from the parent.
 */
package com.jalretia.modules.auth.cli.loginpage.banner;

import com.jalretia.modules.auth.cli.LoginPageCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sends "setSkinLogoAppBanner" for the global login page or for one domain's, given as "domain".
 */
public class SetSkinLogoAppBanner extends ZxCommand {

  public static final String COMMAND = "setSkinLogoAppBanner";

  public SetSkinLogoAppBanner(LoginPageCommand parent) {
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
    return "Set the app banner logo of the login page";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The user-facing names differ from the keys: "level" pairs with "setSkinLogoAppBannerClass"
    // and "skin_logo_app_banner" with "skinLogoAppBanner"; both are required, and domain is
    // optional.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "setSkinLogoAppBannerClass", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("skin_logo_app_banner", "skinLogoAppBanner", true, String.class),
      new ZxCLIParameter("domain", "domain", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: level "domain", the placeholder {skin_logo_app_banner}, then the optional pair
    // domain example.com.
    return getCommandWithAllParentsAsString() + " domain {skin_logo_app_banner} domain example.com";
  }
}
