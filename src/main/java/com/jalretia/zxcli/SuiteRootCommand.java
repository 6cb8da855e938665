/*
 * Root of the CLI command tree, named "zxsuite", with no parent and an empty module name. Its
 * subcommand list is rebuilt on every getSubCommands call and depends on the package vendor flags.
 * Run with no further arguments, it prints the subcommand overview. getDescription builds the
 * top-level help, with a vendor-specific title and version lines.
 */
package com.jalretia.zxcli;

import com.jalretia.modules.admin.cli.AdminCommand;
import com.jalretia.modules.auth.cli.AuthCommand;
import com.jalretia.modules.backup.cli.BackupCommand;
import com.jalretia.modules.chat.ChatModule;
import com.jalretia.modules.chat.cli.ChatCommand;
import com.jalretia.modules.chat.cli.TeamCommand;
import com.jalretia.modules.config.cli.ConfigCommand;
import com.jalretia.modules.config.cli.MetricsCommand;
import com.jalretia.modules.core.cli.CoreCommand;
import com.jalretia.modules.docs.cli.DocsCommand;
import com.jalretia.modules.drive.cli.DriveCommand;
import com.jalretia.modules.ha.cli.HACommand;
import com.jalretia.modules.mobile.cli.MobileCommand;
import com.jalretia.modules.powerstore.cli.PowerstoreCommand;
import com.jalretia.modules.sproxyd.cli.SproxydCommand;
import com.jalretia.modules.update.cli.UpdateCommand;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;
import com.jalretia.zxcli.help.HelpCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.lib.ZimbraVersion;

public class SuiteRootCommand extends ZxCommand
{
  /**
   * Vendor singleton taken once at construction; every flag check below reads it.
   */
  private final PackageVendor mPackageVendor;

  public SuiteRootCommand()
  {
    // A null parent marks this command as the root of the tree.
    super(null);
    mPackageVendor = PackageVendor.sInstance;
  }

  @Override
  public String getModuleName()
  {
    return "";
  }

  @Override
  public int exec(final String[] args) throws Exception
  {
    // A leftover argument means ZxCLI.execCommand matched no subcommand with that name, so it is
    // reported as an unknown module with exit code 1.
    if (args.length > 0) {
      System.err.println("Invalid module \"" + args[0] + "\"");
      return 1;
    }
    // With no arguments the root prints its subcommand list and succeeds.
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName()
  {
    return "zxsuite";
  }

  public String getSyntax()
  {
    return "zxsuite";
  }

  @Override
  public String getUsageExample()
  {
    return "";
  }

  @Override
  public List<ZxCommand> getSubCommands()
  {
    // A new list with new command objects on every call. ZxCLI.execCommand matches names in this
    // order, case-insensitively, and the first match wins.
    final LinkedList<ZxCommand> commands = new LinkedList<>();

    commands.add(new HelpCommand(this));
    commands.add(new CoreCommand(this));
    commands.add(new BackupCommand(this));

    // Chat and team commands are added only when the chat module is enabled for this vendor.
    if(ChatModule.isEnabled(mPackageVendor))
    {
      final ChatCommand chatCommand = new ChatCommand(this);
      final TeamCommand teamCommand = new TeamCommand(this);
      commands.add(chatCommand);
      commands.add(teamCommand);
    }
    commands.add(new MobileCommand(this));
    commands.add(new PowerstoreCommand(this));
    commands.add(new AdminCommand(this));
    commands.add(new ConfigCommand(this));
    commands.add(new AuthCommand(this));

    // Docs and drive commands are left out when isZimbraSuitePlus() is true.
    if(!mPackageVendor.isZimbraSuitePlus())
    {
      commands.add(new DocsCommand(this));
      commands.add(new DriveCommand(this));
    }

    // Two separate checks on the same flag put update before the HA command and metrics and
    // sproxyd after it.
    if(!mPackageVendor.isNetworkEdition())
    {
      commands.add(new UpdateCommand(this));
    }

    // The HA command appears only when isHAPreview() is true.
    if(mPackageVendor.isHAPreview())
    {
      commands.add(new HACommand(this));
    }

    if(!mPackageVendor.isNetworkEdition())
    {
      commands.add(new MetricsCommand(this));
      commands.add(new SproxydCommand(this));
    }

    return commands;
  }

  @Override
  public String getDescription()
  {
    // The title is chosen by checking isZimbraSuitePlus() first, then isNetworkEdition(), then the
    // default; both version lines come from the current-version singletons.
    String name;
    if( mPackageVendor.isZimbraSuitePlus() )
    {
      name = "This is the Zimbra Suite Plus CLI.\nzimbra  version: " + ZimbraVersion.current.toString()
          + "\nzsp     version: " + JalretiaVersion.current.toString() + "\n";
    }
    else if(mPackageVendor.isNetworkEdition())
    {
      name = "This is the Network Modules CLI.\nzimbra  version: " + ZimbraVersion.current.toString()
          + "\nng      version: " + JalretiaVersion.current.toString() + "\n";
    }
    else {
      name = "This is the JalreTia Suite CLI.\nzimbra  version: " + ZimbraVersion.current.toString()
          + "\njalretia version: " + JalretiaVersion.current.toString() + "\n";
    }

    // The exit codes listed apply to --sync, one of the global switches read in ZxCLI.mainCLI
    // before the module name.
    return name + "\n" +
        "Basic Usage:\n" +
        "\n" +
        "zxsuite [--host] [--json] [--progress] [--sync] {module} {action} [options]\n"
        + "\n"
        + "Options (for zxsuite - see each command's single help for command options):\n"
        + "    --host [hostname|ip] - Specify a target host for the command. Leave blank for localhost.\n"
        + "                           Use all_servers to broadcast the command to all Zimbra " +
        "servers" +
        " (with ZxSuite installed.)\n"
        + "    --json               - The output of the command will be presented in JSON " +
        "format." +
        " Good for scripting.\n"
        + "    --progress           - Prints the operation's feedback directly to STDOUT. Press "
        + "Ctrl+C to interrupt the output. The operation itself won't be interrupted.\n"
        + "    --sync               - Runs the command in synchronous mode, waiting for the " +
        "operation's execution to end and returning an exit code relevant with the operation's " +
        "result among the following:\n"
        + "                           0 - Successful\n"
        + "                           1 - Failed\n"
        + "                           2 - Stopped\n"
        + "                           3 - Removed\n"
        + "                           4 - Interrupted\n";
  }
}
