/*
 * Parent command doDeleteBucket that groups the per-store delete-bucket subcommands under one
 * name. Run by itself it sends no request: it prints help for its subcommands and returns 0, and
 * the deletion work lives in the child commands it lists.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class DoDeleteBucket extends ZxCommand {

  public DoDeleteBucket(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Printing subcommand help is the whole action, so the exit code is 0 whatever the arguments
    // were.
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getUsageExample() {
    // The usage line is derived from the parent's command name, so it follows whatever name the
    // parent reports.
    return "zxsuite " + this.getParentCommand().
        getCommandName() +  " doDeleteBucket ";
  }

  @Override
  public String getDescription() {
    return "Delete a bucket configuration";
  }

  @Override
  public String getCommandName() {
    return "doDeleteBucket";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list with new child instances is built on each call, each child taking this command as
    // its parent; children are added in the order written here.
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new DeleteS3Bucket(this));
    commands.add(new DeleteCephBucket(this));
    commands.add(new DeleteCloudianBucket(this));
    commands.add(new DeleteEMCBucket(this));
    commands.add(new DeleteScalityS3Bucket(this));
    commands.add(new DeleteCustomS3Bucket(this));
    commands.add(new DeleteYandexBucket(this));
    commands.add(new DeleteAlibabaBucket(this));
    commands.add(new DeleteMinIOBucket(this));
    return commands;
  }
}
