/*
 * Declares the "list" leaf under the trusted-device command. It takes one required account and
 * does not override the usage text, so it relies on the inherited usage text.
 */
package com.jalretia.modules.auth.cli.trusteddevice;

import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.modules.auth.cli.TrustedDeviceCommand;
import com.jalretia.zxcli.ZxCLIParameter;

public class ListTrustedDeviceCommand extends SubCommand<TrustedDeviceCommand> {

  public static final String COMMAND_NAME = "list";
  public static final String PARAMETER_ACCOUNT = "account";

  public ListTrustedDeviceCommand(TrustedDeviceCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "List trusted devices";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The only parameter, so the account is the single argument this command accepts.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(
        "account",
        PARAMETER_ACCOUNT,
        true,
        String.class
      )
    };
  }
}
