package com.jalretia.modules.config.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

/**
 * Root "metrics" command. The metrics settings (metricsInterval, metricsGraphiteEndpoint,
 * metricsPercentiles) are global attributes, read and written with "config get|set|unset global";
 * this node has no action of its own and prints its sub-command help like the other roots.
 */
public class MetricsCommand extends ZxCommand
{
  public MetricsCommand(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public String getModuleName()
  {
    return "ZxConfig";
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
    return "metrics";
  }

  @Override
  public String getDescription()
  {
    return "Metrics settings: global attributes metricsInterval, metricsGraphiteEndpoint and "
      + "metricsPercentiles, set with \"zxsuite config set global\"";
  }

  @Override
  public List<ZxCommand> getSubCommands()
  {
    return new LinkedList<ZxCommand>();
  }
}
