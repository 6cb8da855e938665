/*
 * Groups the commands that copy an ABQ message from one locale to another, at global or domain
 * scope. Running the group directly only prints help for its subcommands. getSubCommands builds a
 * new list holding the global and domain variants each time it is called.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class DuplicateABQMessage extends ZxMobileCommand {

  /**
   * Serves as the command name. It has the same text as the action string that the domain
   * subcommand puts in its request.
   */
  public static final String ACTION = "duplicateABQMessage";

  public DuplicateABQMessage(MobileCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Prints the subcommand help and returns 0, because this parent sends no request of its own.
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getDescription() {
    return "Duplicate an ABQ message with a certain locale on a different one";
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
    final List<ZxCommand> commands = new ArrayList<>();
    commands.add(new DuplicateGlobalABQMessage(this));
    commands.add(new DuplicateDomainABQMessage(this));

    return commands;
  }
}
