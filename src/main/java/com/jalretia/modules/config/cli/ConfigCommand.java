package com.jalretia.modules.config.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.modules.config.cli.get.GetConfigCommand;
import com.jalretia.modules.config.cli.set.SetConfigCommand;
import com.jalretia.modules.config.cli.unset.UnsetConfigCommand;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

/**
 * Root command of the config module: get, set and unset of the settings of the global
 * configuration, a server, a COS, a domain or an account. Called without arguments it prints its
 * sub-commands and returns 0; with an argument that matched no sub-command it prints them to
 * stderr and returns 1.
 */
public class ConfigCommand extends ZxCommand
{
  public ConfigCommand(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public String getModuleName()
  {
    return ModuleName.CONFIG.getModuleName();
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    if (args.length > 0)
    {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName()
  {
    return ModuleName.CONFIG.getModuleCommandName();
  }

  @Override
  public String getDescription()
  {
    return "Commands regarding " + ModuleName.CONFIG.getCommercialName() + " module";
  }

  @Override
  public List<ZxCommand> getSubCommands()
  {
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    commands.add(new GetConfigCommand(this));
    commands.add(new SetConfigCommand(this));
    commands.add(new UnsetConfigCommand(this));
    return commands;
  }
}
