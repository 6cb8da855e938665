/*
 * Declares the "delete" leaf under the TOTP command, taking a required account and an optional id.
 * Its usage and execution behaviour are inherited, apart from the usage text.
 */
package com.jalretia.modules.auth.cli.totp;

import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.modules.auth.cli.TotpCommand;
import com.jalretia.zxcli.ZxCLIParameter;

public class DeleteTotpCommand extends SubCommand<TotpCommand> {

  public static final String COMMAND_NAME = "delete";
  public static final String PARAMETER_ACCOUNT = "account";
  public static final String PARAMETER_ID = "id";

  public DeleteTotpCommand(TotpCommand parent) {
    super(parent);
  }

  @Override
  public String getDescription() {
    return "Delete one time password(s)";
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The id is optional and typed as a String here, while the list command types its id as Long.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(
        "account",
        PARAMETER_ACCOUNT,
        true,
        String.class
      ),
      new ZxCLIParameter(
        "id",
        PARAMETER_ID,
        false,
        String.class
      )
    };
  }

  @Override
  public String getUsageExample() {
    // Braces mark the required account and angle brackets the optional id.
    return getCommandWithAllParentsAsString() + " {account} <id>";
  }
}
