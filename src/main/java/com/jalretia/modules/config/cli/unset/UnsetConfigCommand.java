/*
 * Groups the per-target unset commands under the "unset" word. getSubCommands lists the account,
 * cos, domain, global and server subcommands. Invoked with nothing after it, exec prints their
 * help; with a leftover argument, it reports an invalid action.
 */
package com.jalretia.modules.config.cli.unset;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class UnsetConfigCommand extends ZxCommand
{
  public final static String NAME = "unset";
  public final static String CONFIG_TYPE = "configType";

  public UnsetConfigCommand(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public String getModuleName()
  {
    return ModuleName.CONFIG.getModuleCommandName();
  }

  @Override
  public String getCommandName()
  {
    return NAME;
  }

  @Override
  public String getDescription()
  {
    return "Unset config related to a specific object";
  }

  @Override
  public List<ZxCommand> getSubCommands()
  {
    // A fresh list and fresh subcommand instances are built on every call, each with this command
    // as parent.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();

    commands.add(new UnsetAccountConfigCommand(this));
    commands.add(new UnsetCosConfigCommand(this));
    commands.add(new UnsetDomainConfigCommand(this));
    commands.add(new UnsetGlobalConfigCommand(this));
    commands.add(new UnsetServerConfigCommand(this));

    return commands;
  }

  @Override
  public int exec(String[] args)
  {
    // Any argument that reaches this method is treated as an unknown action: help and the error go
    // to stderr with exit code 1. With no arguments, help goes to stdout with exit code 0.
    if(args.length > 0)
    {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \""+args[0]+"\"");

      return 1;
    }

    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }
}
