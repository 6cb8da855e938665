/*
 * Command doLicenseChecks run through the inherited ZxCoreCommand logic, with getHost fixed to
 * "all_servers" instead of a single host and an empty usage example.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCommand;

public class DoLicenseChecks extends ZxCoreCommand {
  public DoLicenseChecks(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getUsageExample() {
    return "";
  }

  @Override
  public String getDescription() {
    return "Force " + mPackageVendor.getCommercialName() + " license checks";
  }

  @Override
  public String getCommandName() {
    return "doLicenseChecks";
  }

  @Override
  public String getHost() {
    return "all_servers";
  }
}
