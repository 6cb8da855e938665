/*
 * Groups the global and domain ABQ message deletion commands under a parent named
 * deleteABQMessage. It extends ZxMobileCommand and takes a MobileCommand as parent, and run on its
 * own it only prints help for its children.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class DeleteABQMessage extends ZxMobileCommand
{
  public static final String ACTION = "deleteABQMessage";

  public DeleteABQMessage ( MobileCommand parent )
  {
    super ( parent );
  }

  @Override
  public int exec ( String[] args ) throws Exception
  {
    /* Create help message for commands that cannot be executed on their own */
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return(0);
  }

  @Override
  public String getDescription ()
  {
    return ("Delete an ABQ message with a certain locale");
  }

  @Override
  public String getCommandName ()
  {
    return (ACTION);
  }

  @Override
  public String getUsageExample ()
  {
    return ("TODO");
  }

  @Override
  public List<ZxCommand> getSubCommands ()
  {
    // A new list on each call, with the global deletion first and the domain deletion second, each
    // given this command as parent.
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new DeleteGlobalABQMessage(this));
    commands.add(new DeleteDomainABQMessage(this));
    return (commands);
  }
}
