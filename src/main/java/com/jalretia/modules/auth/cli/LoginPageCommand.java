/*
 * Groups the login page commands under loginPage. It extends AuthCommand for the module name but
 * overrides exec so that arguments are ignored and the subcommand help is printed with exit code
 * 0. Its list pairs setters and getters for the background image, logo, color palette, favicon,
 * app banner logo, logo URL and title, plus one command that reads the login page configuration.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.modules.auth.cli.loginpage.GetBackgroundImage;
import com.jalretia.modules.auth.cli.loginpage.GetColorPalette;
import com.jalretia.modules.auth.cli.loginpage.GetLoginPageConfig;
import com.jalretia.modules.auth.cli.loginpage.GetLogo;
import com.jalretia.modules.auth.cli.loginpage.SetBackgroundImage;
import com.jalretia.modules.auth.cli.loginpage.SetColorPalette;
import com.jalretia.modules.auth.cli.loginpage.SetLogo;
import com.jalretia.modules.auth.cli.loginpage.banner.GetSkinLogoAppBanner;
import com.jalretia.modules.auth.cli.loginpage.banner.SetSkinLogoAppBanner;
import com.jalretia.modules.auth.cli.loginpage.favicon.GetFavicon;
import com.jalretia.modules.auth.cli.loginpage.favicon.SetFavicon;
import com.jalretia.modules.auth.cli.loginpage.logourl.GetSkinLogoURL;
import com.jalretia.modules.auth.cli.loginpage.logourl.SetSkinLogoURL;
import com.jalretia.modules.auth.cli.loginpage.title.GetTitle;
import com.jalretia.modules.auth.cli.loginpage.title.SetTitle;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class LoginPageCommand extends AuthCommand {

  public LoginPageCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getDescription() {
    return "Manage login page attributes from CLI";
  }

  @Override
  public String getCommandName() {
    return "loginPage";
  }

  @Override
  public String getUsageExample() {
    // Built from the parent's command name, so the example follows whatever word the parent
    // command uses.
    return "zxsuite " + getParentCommand().getCommandName() + " loginPage ";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // Setters come first, then getters, and that order is the order of the returned list;
    // GetLoginPageConfig sits among the getters with no matching setter.
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new SetBackgroundImage(this));
    commands.add(new SetLogo(this));
    commands.add(new SetColorPalette(this));
    commands.add(new SetFavicon(this));
    commands.add(new SetSkinLogoAppBanner(this));
    commands.add(new SetSkinLogoURL(this));
    commands.add(new SetTitle(this));
    commands.add(new GetBackgroundImage(this));
    commands.add(new GetLogo(this));
    commands.add(new GetColorPalette(this));
    commands.add(new GetFavicon(this));
    commands.add(new GetSkinLogoAppBanner(this));
    commands.add(new GetSkinLogoURL(this));
    commands.add(new GetLoginPageConfig(this));
    commands.add(new GetTitle(this));
    return commands;
  }
}
