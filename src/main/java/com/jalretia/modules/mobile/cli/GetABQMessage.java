/*
 * Groups the global and domain variants of reading an ABQ message under getABQMessage; run on its
 * own it only prints the help for those two sub-commands and returns 0.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class GetABQMessage extends ZxMobileCommand {

  public static final String ACTION = "getABQMessage";

  public GetABQMessage(MobileCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getDescription() {
    return "Get an ABQ message with a certain locale";
  }

  @Override
  public String getCommandName() {
    return ACTION;
  }

  @Override
  public String getUsageExample() {
    return "TODO";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list, global before domain, is built on each call, and each child gets this command as
    // its parent.
    List<ZxCommand> commands = new ArrayList<ZxCommand>();
    commands.add(new GetGlobalABQMessage(this));
    commands.add(new GetDomainABQMessage(this));
    return commands;
  }
}
