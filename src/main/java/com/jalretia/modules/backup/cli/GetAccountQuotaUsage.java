/*
 * Declares the getAccountQuotaUsage backup command, whose only parameter is a required account,
 * and leaves execution to ZxBackupCommand.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccount;

public class GetAccountQuotaUsage extends ZxBackupCommand {

  public GetAccountQuotaUsage(ZxCommand parent) {
    super(parent);
  }

  /**
   * Returns the specific schema that specifies the parameters used in the command
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    // The account is typed ZxAccount, has no default and is sent under the request key account,
    // the same as its command-line name.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "account", true, ZxAccount.class),
    };
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup getAccountQuotaUsage john@example.com\n" +
            "Displays quota usage info of the account john@example.com\n\n";
  }

  @Override
  public String getCommandName() {
    return "getAccountQuotaUsage";
  }

  @Override
  public String getDescription() {
    return "Shows an account's quota usage";
  }
}
