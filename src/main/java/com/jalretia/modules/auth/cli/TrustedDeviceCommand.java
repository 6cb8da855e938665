/*
 * Groups trusted device commands under trustedDevice, with subcommands to list and delete trusted
 * devices, and the auth command as parent.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.modules.auth.cli.trusteddevice.DeleteTrustedDeviceCommand;
import com.jalretia.modules.auth.cli.trusteddevice.ListTrustedDeviceCommand;
import com.jalretia.zxcli.ZxCommand;

import java.util.Arrays;
import java.util.List;

public class TrustedDeviceCommand extends ZxCommandGroup {

  public static final String COMMAND_NAME = "trustedDevice";

  public TrustedDeviceCommand(AuthCommand parent) {
    super(parent, COMMAND_NAME);
  }

  @Override
  public String getDescription() {
    return "Trusted devices operations.";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A fixed-size list from Arrays.asList, rebuilt with new command instances on each call.
    return Arrays.asList(
      new ListTrustedDeviceCommand(this),
      new DeleteTrustedDeviceCommand(this)
      );

  }
}
