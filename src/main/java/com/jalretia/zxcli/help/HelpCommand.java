/*
 * Reads the arguments as a path of subcommand names below the root command, matched without regard
 * to case, and prints either a subcommand listing or the full help for the command that path
 * reaches. getCommandHelp resolves the first name among the root's direct subcommands, then
 * getHelpFrom recurses from index 1.
 */
package com.jalretia.zxcli.help;

import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.util.List;

/**
 * The help command is defined here.
 * It prints the help of the root command or of the subcommand path given as arguments.
 */
public class HelpCommand extends ZxCommand {

  public HelpCommand( ZxCommand parent ) {
    super( parent );
  }

  @Override
  public String getModuleName() {
    return getRoot().getModuleName();
  }

  @Override public int exec( String[] args ) throws Exception {
    final String help = getCommandHelp( getRoot(), args );
    System.out.println( help );
    // After printing, exec returns the SyntaxError exit code.
    return ZxCLIExitStatus.SyntaxError.code();
  }

  protected String getCommandHelp( ZxCommand command, String[] args ) {

    final List<ZxCommand> subcommands = command.getSubCommands();
    ZxCommand found = null;

    if( args.length == 0 ) {
      // return help only for this command and its subcommands
      return new ZxDefaultHelpGenerator( command ).getSubCommandsHelp();
    } else {
      for(ZxCommand c : subcommands) {
        if( c.getCommandName().equalsIgnoreCase( args[0] ))
        {
          found = c;
          break;
        }
      }
      // An unknown first name falls back to the root listing.
      if( found == null ) {
        return new ZxDefaultHelpGenerator( command ).getSubCommandsHelp();
      }
      if( args.length < 2 ) {
        return new ZxDefaultHelpGenerator( found ).getSubCommandsHelp();
      }
      // For args ["core", "doX"], "core" is found here and getHelpFrom looks for "doX" among
      // core's subcommands.
      String help = getHelpFrom( found.getSubCommands(), args, 1 );
      if( help.isEmpty() ) {
        StringBuilder commandName = new StringBuilder( 32 );
        for(String arg : args) {
          commandName.append( arg ).append( ' ' );
        }
        // The message joins the root name and every argument, each followed by a space.
        return "No help found for command: " + command.getCommandName() + ' ' + commandName + '\n';
      } else
        return help;
    }
  }

  /**
   * Returns "" when args[current] matches nothing at this level, which callers treat as not found.
   */
  private String getHelpFrom( List<ZxCommand> subcommands, String[] args, int current )
  {
    for(ZxCommand c : subcommands) {
      if( c.getCommandName().equalsIgnoreCase( args[current] ) )
      {
        final ZxSyntaxGenerator synGen = new ZxSyntaxGenerator( c );
        final ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator( c );
        String subhelp = "";
        if( !c.getSubCommands().isEmpty() ) {
          // When a command with subcommands is the last argument, its listing is returned.
          if( (current + 1) >= args.length ) {
            return new ZxDefaultHelpGenerator( c ).getSubCommandsHelp();
          } else {
            subhelp = getHelpFrom( c.getSubCommands(), args, current + 1 );
          }
        }
        // An empty subhelp also covers a deeper name that did not match, so help falls back to c
        // itself.
        if( subhelp.isEmpty() ) {
          // Combines the description, the syntax and the parameter help from
          // ZxDefaultHelpGenerator.
          return c.getDescription() + "\n\nSyntax:\n   " + synGen.getSyntax() + "\n\n" + helpGen.getHelp();
        } else {
          return subhelp;
        }
      }
    }
    return "";
  }

  @Override
  public String getDescription() {
    if (isZxMig()) {
      return "ZxMig CLI help command";
    }
    return mPackageVendor.getCommercialName() + " CLI help command";
  }


  @Override
  public String getCommandName() {
    return "help";
  }
}
