/*
 * Command doISPRenewal with a vendor-named description and an empty usage example; it declares no
 * schema of its own and inherits execution from ZxCoreCommand.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCommand;

public class DoISPRenewal extends ZxCoreCommand {

  public DoISPRenewal(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getUsageExample() {
    return "";
  }

  @Override
  public String getDescription() {
    return "Force " + mPackageVendor.getCommercialName() + " to do an ISP renewal";
  }

  @Override
  public String getCommandName() {
    return "doISPRenewal";
  }
}
