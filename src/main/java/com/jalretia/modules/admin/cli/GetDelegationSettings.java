/*
 * Admin CLI command for getDelegationSettings, the same key AdminPapiHandlerPopulator maps to its
 * handler.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Shows the delegated admins with their rights, optionally only those of one account and/or one
 * domain.
 */
public class GetDelegationSettings extends ZxAdminCommand {

  public GetDelegationSettings(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both filters are optional and are lowercased before they are sent, so they can be given
    // alone or together.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("account", "account", false, String.class).setToLowerCase(true),
      new ZxCLIParameter("domain", "domain", false, String.class).setToLowerCase(true), };
  }

  @Override
  public String getCommandName() {
    return "getDelegationSettings";
  }

  @Override
  public String getDescription() {
    return "Shows the delegation privileges of the delegated admins";
  }

  @Override
  public String getUsageExample() {
    // Filters by account alone, so every domain of that admin is shown.
    return "zxsuite admin getDelegationSettings account john@example.com\n" +
    "Shows the domains John administers and his rights on each of them";
  }
}
