/*
 * Root CLI command of the auth module, named from ModuleName.AUTH and listing every command under
 * it. Run with no arguments it prints the subcommand help to standard output and returns 0. Any
 * argument is treated as an unknown action, so the help goes to standard error with the first
 * argument quoted and the exit code is 1. The generic service start, stop, list and restart
 * commands are bound to this module through anonymous subclasses.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.modules.auth.cli.policy.Get2FAInfoCommand;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.DoRestartService;
import com.jalretia.zxcli.common.DoStartService;
import com.jalretia.zxcli.common.DoStopService;
import com.jalretia.zxcli.common.GetServices;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class AuthCommand extends ZxCommand {

  private static final ModuleName MODULE_NAME = ModuleName.AUTH;

  public AuthCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return MODULE_NAME.getModuleCommandName();
  }

  @Override
  public String getModuleName() {
    return MODULE_NAME.getModuleName();
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Only args[0] is reported; later arguments are ignored.
    if (args.length > 0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getDescription() {
    // Joins the vendor's commercial name from the inherited vendor field with the module's
    // commercial name.
    return "Commands regarding " + mPackageVendor.getCommercialName()
      + " " + MODULE_NAME.getCommercialName() + " module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list with new command instances is built on every call, each having this command as
    // parent.
    LinkedList<ZxCommand> commands = new LinkedList<>();
    // Each anonymous subclass overrides getModuleName so the shared service command acts on the
    // auth module; the stop, list and restart entries repeat the same override.
    commands.add(new DoStartService(this) {
      @Override
      public String getModuleName() {
        return AuthCommand.MODULE_NAME.getModuleName();
      }
    });
    commands.add(new DoStopService(this) {
      @Override
      public String getModuleName() {
        return AuthCommand.MODULE_NAME.getModuleName();
      }
    });
    commands.add(new GetServices(this) {
      @Override
      public String getModuleName() {
        return AuthCommand.MODULE_NAME.getModuleName();
      }
    });
    commands.add(new DoRestartService(this) {
      @Override
      public String getModuleName() {
        return AuthCommand.MODULE_NAME.getModuleName();
      }
    });
    // Enforce2FACommand, LoginPageCommand and PolicyCommand extend AuthCommand itself but override
    // exec, so they print only their own subcommand help.
    commands.add(new SamlCommand(this));
    commands.add(new CredentialCommand(this));
    commands.add(new LoginPageCommand(this));
    commands.add(new PolicyCommand(this));
    commands.add(new Enforce2FACommand(this));
    commands.add(new TokenCommand(this));
    commands.add(new TrustedDeviceCommand(this));
    commands.add(new TotpCommand(this));
    commands.add(new DeployAuthZimletCommand(this));
    commands.add(new Get2FAInfoCommand(this));

    return commands;
  }
}
