package com.jalretia.modules.auth.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

/**
 * A group of auth sub-commands under one name, such as "token". Its leaves send the group name as
 * action and their own name as request; the group itself only prints their help.
 */
public abstract class ZxCommandGroup extends ZxCommand {

  private final String mName;

  public ZxCommandGroup(AuthCommand parent, String name) {
    super(parent);
    mName = name;
  }

  @Override
  public String getModuleName() {
    return getParentCommand().getModuleName();
  }

  @Override
  public String getCommandName() {
    return mName;
  }

  @Override
  public int exec(String[] args) throws Exception {
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getUsageExample() {
    return String.format("zxsuite %s %s ", getParentCommand().getCommandName(), mName);
  }
}
