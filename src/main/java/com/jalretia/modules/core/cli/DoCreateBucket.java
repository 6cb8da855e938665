/*
 * Parent command doCreateBucket that groups the per-store create-bucket subcommands under one
 * name. Run by itself it sends no request: it prints help for its subcommands and returns 0, and
 * the creation work lives in the child commands it lists.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class DoCreateBucket extends ZxCommand {

  public DoCreateBucket(ZxCommand parent) {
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
  public String getDescription() {
    return "Create a bucket configuration";
  }

  @Override
  public String getCommandName() {
    return "doCreateBucket";
  }

  @Override
  public String getUsageExample() {
    // The usage line is derived from the parent's command name, so it follows whatever name the
    // parent reports.
    return "zxsuite " + this.getParentCommand().
        getCommandName() +  " doCreateBucket ";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A new list with new child instances is built on each call, each child taking this command as
    // its parent; children are added in the order written here.
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new CreateS3Bucket(this));
    commands.add(new CreateCephBucket(this));
    commands.add(new CreateCloudianBucket(this));
    commands.add(new CreateEMCBucket(this));
    commands.add(new CreateScalityS3Bucket(this));
    commands.add(new CreateCustomS3Bucket(this));
    commands.add(new CreateYandexBucket(this));
    commands.add(new CreateAlibabaBucket(this));
    commands.add(new CreateMinIOBucket(this));
    return commands;
  }
}
