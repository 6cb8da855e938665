package com.jalretia.modules.admin.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Shows the account limit, the maximum quota per mailbox and the account limits per COS of every
 * domain, or of the one given.
 */
public class GetDomainSettings extends ZxAdminCommand {

  public GetDomainSettings(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("domain", "domain", false, String.class).setToLowerCase(true), };
  }

  @Override
  public String getCommandName() {
    return "getDomainSettings";
  }

  @Override
  public String getDescription() {
    return "Shows the admin settings of a domain";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite admin getDomainSettings domain example.com";
  }
}
