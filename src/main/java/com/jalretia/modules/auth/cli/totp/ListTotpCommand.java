/*
 * Declares the "list" leaf under the TOTP command, taking a required account and an optional
 * numeric id. It has only metadata and usage text.
 */
package com.jalretia.modules.auth.cli.totp;

import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.modules.auth.cli.TotpCommand;
import com.jalretia.zxcli.ZxCLIParameter;

public class ListTotpCommand extends SubCommand<TotpCommand> {

  public static final String COMMAND_NAME = "list";
  public static final String PARAMETER_ACCOUNT = "account";
  public static final String PARAMETER_ID = "id";

  public ListTotpCommand(TotpCommand parent) {
    super(parent);
  }

  @Override
  public String getDescription() {
    return "List all one time password for the account";
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The id is declared as Long, with the example "42", so a non-numeric value would not match
    // its declared type.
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
        Long.class
      ).setExample("42"),
    };
  }

  @Override
  public String getUsageExample() {
    // Uses the same "{account} <id>" shape as the delete command, with braces for required and
    // angle brackets for optional.
    return getCommandWithAllParentsAsString() + " {account} <id>";
  }
}
