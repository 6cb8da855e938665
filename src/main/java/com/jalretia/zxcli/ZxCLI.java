/*
 * Entry logic for the CLI. mainCLI removes the leading global switches, applies them to the root
 * command and installs an online command executor. execCommand then walks the command tree,
 * matching each next argument against subcommand names. The deepest match gets the remaining
 * arguments after a check on mandatory parameters, and a syntax error prints that command's syntax
 * and help. Any throwable that escapes mainCLI is printed and turned into the syntax-error exit
 * code.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.zxcli.executors.ZxOnlineExecutor;
import com.jalretia.zxcli.help.HelpCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public abstract class ZxCLI
{

  public static int mainCLI(final ZxCommand root, String[] args)
      throws Exception
  {
    try
    {
      // No arguments shows the root help instead of running anything.
      if (args.length == 0)
      {
        return new HelpCommand(root).exec(args);
      }

      boolean noTimeout = false;

      String[] swicthes = {
          "--host",
          "--json",
          "--progress",
          "--sync",
          "--columns",
          "--no-timeout"
      };

      // consume leading global switches until the first non-switch argument
      boolean found;
      int n = 0;
      // Switches are matched ignoring case and only before the first non-switch argument. E.g.
      // "--json --host mail1 core getVersion" sets JSON output and the host, leaving n = 3.
      while (n < args.length)
      {
        found = false;
        for (String switchkey : swicthes)
        {
          if (switchkey.equalsIgnoreCase(args[n]))
          {
            found = true;

            if (switchkey.equalsIgnoreCase("--host"))
            {
              // --host with no value after it returns the syntax-error code before any command
              // runs.
              if (n + 1 < args.length)
              {
                root.setHost(args[n + 1]);
                n += 2;
              }
              else
              {
                System.err.println("Invalid syntax: --host needs a "
                    + "value");
                return ZxCLIExitStatus.SyntaxError.code();
              }
            }
            else if (switchkey.equalsIgnoreCase("--json"))
            {
              root.setJsonOutput(true);
              n++;
            }
            else if (switchkey.equalsIgnoreCase("--progress"))
            {
              root.setProgressRequested(true);
              n++;
            }
            else if (switchkey.equalsIgnoreCase("--sync"))
            {
              root.setSyncRequested(true);
              n++;
            }
            else if (switchkey.equalsIgnoreCase("--columns"))
            {
              root.setWidth(args[n + 1]);
              n += 2;
            }
            else if (switchkey.equalsIgnoreCase("--no-timeout"))
            {
              noTimeout = true;
              n++;
            }

            // Leaves the switch list after the first match, so the outer loop checks the next
            // argument.
            break;
          }
        }

        if (!found)
        {
          break;
        }
      }

      // Created after all switches are read, so --no-timeout takes effect wherever it appears
      // among them.
      root.setCommandExecutor(new ZxOnlineExecutor(noTimeout));

      if (n > 0)
      {
        // Keeps only the unconsumed tail; e.g. with n = 3 of five arguments, newArgs holds the
        // last two.
        String[] newArgs = new String[args.length - n];
        System.arraycopy(args, n, newArgs, 0, args.length - n);
        args = newArgs;
      }

      return execCommand(root, args);
    }
    catch (Throwable ex)
    {
      // Every failure, including exceptions from the command itself, ends with the stack trace on
      // stderr and the syntax-error code.
      ex.printStackTrace(System.err);
      return ZxCLIExitStatus.SyntaxError.code();
    }
  }

  /**
   * If the first argument names a subcommand, ignoring case, it is dropped and the search goes on
   * in that subcommand; otherwise the current command runs with all remaining arguments. E.g.
   * "core getVersion x" runs getVersion with ["x"], and an unknown first name reaches the root's
   * exec.
   */
  private static int execCommand(final ZxCommand command, final String[] args)
      throws Exception
  {
    if (args.length > 0)
    {
      final String commandName = args[0];

      for (final ZxCommand current : command.getSubCommands())
      {
        if (current.getCommandName().equalsIgnoreCase(commandName))
        {
          final String[] newArgs = new String[args.length - 1];
          System.arraycopy(args, 1, newArgs, 0, args.length - 1);
          return execCommand(current, newArgs);
        }
      }
    }

    final ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(command);
    final ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(command);

    // Too few arguments for the mandatory parameters prints the syntax and help instead of calling
    // exec.
    if (command.getMandatoryParametersCount() > args.length)
    {
      System.err.println("command " + command.getCommandName() + " requires more "
          + "parameters\n");

      System.err.println("Syntax:");
      System.err.println("   " + synGen.getSyntax());
      System.err.println(helpGen.getHelp());
      return ZxCLIExitStatus.SyntaxError.code();
    }

    try
    {
      // An InvalidSyntaxError from the start-parameter check or from exec gets the same syntax and
      // help output; other exceptions go up to mainCLI.
      command.checkIfRequiredStartParameter(args);
      return command.exec(args);
    }
    catch (InvalidSyntaxError ex)
    {
      System.err.println("Invalid Syntax: " + ex.toString());
      System.err.println(synGen.getSyntax());
      System.err.println(helpGen.getHelp());
      return ZxCLIExitStatus.SyntaxError.code();
    }
  }
}
