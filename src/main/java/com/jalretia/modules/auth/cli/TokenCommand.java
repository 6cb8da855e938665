/*
 * Groups token commands under token, with subcommands to list and invalidate tokens.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.modules.auth.cli.token.InvalidateTokenCommand;
import com.jalretia.modules.auth.cli.token.ListTokenCommand;
import com.jalretia.zxcli.ZxCommand;

import java.util.ArrayList;
import java.util.List;

public class TokenCommand extends ZxCommandGroup {

  public static final String COMMAND = "token";

  public TokenCommand(AuthCommand parent) {
    super(parent, COMMAND);
  }

  @Override
  public String getDescription() {
    return "Manage token authorization and expiration";
  }

  @Override
  public String getUsageExample() {
    // Example: with a parent command named auth this yields "zxsuite auth token", with no trailing
    // space.
    return String.format("zxsuite %s %s", getParentCommand().getCommandName(), COMMAND);
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new ListTokenCommand(this));
    commands.add(new InvalidateTokenCommand(this));
    return commands;
  }
}
