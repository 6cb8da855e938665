/*
 * Groups the subcommands for adding, listing, updating and deleting account credentials under the
 * name credential. It builds on ZxCommandGroup with the auth command as parent, and its usage
 * example is made from that parent's command name.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.modules.auth.cli.credential.AddCredentialCommand;
import com.jalretia.modules.auth.cli.credential.DeleteCredentialCommand;
import com.jalretia.modules.auth.cli.credential.ListCredentialsCommand;
import com.jalretia.modules.auth.cli.credential.UpdateCredentialCommand;
import com.jalretia.zxcli.ZxCommand;

import java.util.ArrayList;
import java.util.List;

public class CredentialCommand extends ZxCommandGroup {

  public static final String COMMAND_NAME = "credential";

  public CredentialCommand(AuthCommand parent) {
    super(parent, COMMAND_NAME);
  }

  @Override
  public String getDescription() {
    return "Add/Update/Delete/List the account credentials";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite " + getParentCommand().getCommandName() + " credential ";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // This order is the order of the returned list, which is rebuilt with new instances on each
    // call.
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new AddCredentialCommand(this));
    commands.add(new ListCredentialsCommand(this));
    commands.add(new UpdateCredentialCommand(this));
    commands.add(new DeleteCredentialCommand(this));
    return commands;
  }
}
