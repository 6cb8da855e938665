/*
 * Groups the list, add and remove content extraction endpoint commands under
 * content-extraction-tool in the powerstore module. Running it without a subcommand prints the
 * help for those subcommands and returns status 0.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class ContentExtractionEndpointCommand extends ZxCommand {

  public ContentExtractionEndpointCommand(final ZxCommand powerstoreCommand) {
    super(powerstoreCommand);
  }

  @Override
  public String getModuleName() {
    return ModuleName.POWERSTORE.getModuleName();
  }

  @Override
  public String getCommandName() {
    return "content-extraction-tool";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A fresh list is built on each call, in the order list, add, remove, and each child gets this
    // command as its parent.
    final LinkedList<ZxCommand> subCommands = new LinkedList<>();
    subCommands.add(new ListContentExtractionEndpointsCommand(this));
    subCommands.add(new AddContentExtractionEndpointCommand(this));
    subCommands.add(new RemoveContentExtractionEndpointCommand(this));
    return subCommands;
  }

  @Override
  public int exec(final String[] args) throws Exception {
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getDescription() {
    return "Handle content extraction tools";
  }
}
