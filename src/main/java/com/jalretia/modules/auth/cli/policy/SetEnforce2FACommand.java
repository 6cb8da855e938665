/*
 * Adds the "set" node under the enforce-2FA command, whose only job is to hold the COS-level and
 * account-level variants as children.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.modules.auth.cli.Enforce2FACommand;
import com.jalretia.zxcli.ZxCommand;

import java.util.ArrayList;
import java.util.List;

public class SetEnforce2FACommand extends Enforce2FACommand {

  public SetEnforce2FACommand(final Enforce2FACommand parent) {
    super(parent);
  }

  @Override
  public String getDescription() {
    return "Set enforce 2FA for Zimbra web";
  }

  @Override
  public String getCommandName() {
    return SET;
  }

  public static final String SET = "set";
  public static final String ACTION = "setEnforce2FA";

  @Override
  public List<ZxCommand> getSubCommands() {
    // The COS variant is added before the account variant, so it comes first in the returned list.
    final List<ZxCommand> commands = new ArrayList<>();
    commands.add(new GenericCosSetEnforce2FACommand(this));
    commands.add(new GenericAccountSetEnforce2FACommand(this));
    return commands;
  }
}
