/*
 * The core module's root CLI command. It gathers the module's sub-commands, each given this
 * command as parent, and presents them sorted by name. Its module name and command name are both
 * taken from ModuleName.CORE.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Root command of the core module. Called without arguments it prints its sub-commands and
 * returns 0; with an argument that matched no sub-command it prints them to stderr and returns 1.
 */
public class CoreCommand extends ZxCommand {

  public CoreCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    // The module name and the command name both come from ModuleName.CORE but through different
    // getters, so they can differ.
    return ModuleName.CORE.getModuleName();
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Both branches print the same sub-command help; only the stream, the extra message and the
    // exit code differ.
    if (args.length > 0) {
      System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      System.err.println("Invalid action \"" + args[0] + "\"");
      return 1;
    }
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName() {
    return ModuleName.CORE.getModuleCommandName();
  }

  @Override
  public String getDescription() {
    // Built from the commercial name of the core module.
    return "Commands regarding " + ModuleName.CORE.getCommercialName() + " module";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list and new sub-command objects are made on every call, each with this command as
    // parent.
    LinkedList<ZxCommand> commands = new LinkedList<ZxCommand>();
    commands.add(new DoColdUpdateCommand(this));
    commands.add(new DoCreateBucket(this));
    commands.add(new DoUpdateBucket(this));
    commands.add(new DoDeleteBucket(this));
    commands.add(new DoTestS3Connection(this));
    commands.add(new DoDeleteAllDelegatedRights(this));
    commands.add(new DoDeployClientZimletCommand(this));
    commands.add(new DoExecAcceptanceTests(this));
    commands.add(new DoExecuteScript(this));
    commands.add(new DoISPRenewal(this));
    commands.add(new DoLicenseChecks(this));
    commands.add(new DoMimeView(this));
    commands.add(new DoRemoveLicense(this));
    commands.add(new DoStartShell(this));
    commands.add(new DoStopShell(this));
    // The only sub-command given its own formatter, which it passes on to ZxCommand.
    commands.add(new GetAllOperations(this, new ZxGetAllOperationsFormatter()));
    // Sorting by command name fixes the help order whatever the order of the adds above.
    Collections.sort(commands, new ZxCommand.CommandNameComparator());
    return commands;
  }
}
