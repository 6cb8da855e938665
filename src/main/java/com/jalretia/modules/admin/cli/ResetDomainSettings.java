package com.jalretia.modules.admin.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Removes the account limit, the maximum quota per mailbox and the account limits per COS of a
 * domain.
 */
public class ResetDomainSettings extends ZxAdminCommand {

  public ResetDomainSettings(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("domain", "domain", true, String.class).setToLowerCase(true), };
  }

  @Override
  public String getCommandName() {
    return "resetDomainSettings";
  }

  @Override
  public String getDescription() {
    return "Resets the admin settings of a domain";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite admin resetDomainSettings example.com";
  }
}
