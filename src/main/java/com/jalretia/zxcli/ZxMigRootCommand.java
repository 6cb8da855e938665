/*
 * Root of the zxmig command tree: it has no parent, turns on zxmig mode, and lists the help, core
 * and migration modules as its children. When exec runs on it, no module was chosen, so it prints
 * the usage text and the module list, or rejects a leftover argument as an unknown module.
 */
package com.jalretia.zxcli;

import com.jalretia.modules.core.cli.CoreCommand;
import com.jalretia.zxcli.help.HelpCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.zxmig.MigrationCommand;

import java.util.LinkedList;
import java.util.List;

class ZxMigRootCommand extends ZxCommand {

   public ZxMigRootCommand() {
      super(null);
      // Set in the constructor so that every child, built later by getSubCommands, copies zxMig
      // true from this root.
      this.setZxMig(true);
   }

   @Override
   public String getModuleName() {
      return "";
   }

   @Override
   public int exec(String[] args) throws Exception {
      // Any remaining argument is reported on stderr as an invalid module, exiting 1; with none,
      // usage is printed and 0 returned.
      if (args.length > 0) {
         System.err.println("Invalid module \""+args[0]+"\"");
         return 1;
      }

      System.out.println(getDescription());
      System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());

      return 0;
   }

   @Override
   public String getCommandName() {
      return "zxmig";
   }

   public String getSyntax() {
      return "zxmig";
   }

   @Override
   public List<ZxCommand> getSubCommands() {
      // Builds new child instances on each call, each taking this root as its parent.
      final LinkedList<ZxCommand> commands = new LinkedList<>();
      commands.add(new HelpCommand(this));
      commands.add(new CoreCommand(this));
      commands.add(new MigrationCommand(this));
      return commands;
   }

   @Override
   public String getDescription() {
      return "This is the JalreTia ZxMig CLI.\n" +
              "Basic Usage:\n\n" +
              "zxmig [--host] [--json] {module} {action} [options]\n\n" +
              "Options (for zxsuite - see each command's single help for command options):\n" +
              "    --host [hostname|ip] - Specify a target host for the command. Leave blank for localhost.\n" +
              "                           Use all_servers to broadcast the command to all Zimbra servers (with ZxSuite installed.)\n" +
              "    --json               - The output of the command will be presented in JSON format. Good for scripting.\n" +
              "    --progress           - Prints the operation's feedback directly to STDOUT. Press Ctrl+C to interrupt the output. The operation itself won't be interrupted.\n" +
              "\n";
   }
}
