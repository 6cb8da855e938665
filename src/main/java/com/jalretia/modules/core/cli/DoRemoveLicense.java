/*
 * Package-private command doRemoveLicense whose host is fixed to "all_servers" and whose only
 * argument is an optional Boolean iamsure with default "false". The usage example passes iamsure
 * true, and execution comes from the inherited ZxCoreCommand.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

class DoRemoveLicense extends ZxCoreCommand {

  public DoRemoveLicense(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // A new schema array is built on each call; the default is given as the string "false" even
    // though the type is Boolean.
    ZxCLIParameter[] schema =
        new ZxCLIParameter[] {
          new ZxCLIParameter("iamsure", "iamsure", false, Boolean.class).setDefaultValue("false")
        };
    return schema;
  }

  @Override
  public String getDescription() {
    return "Remove the " + mPackageVendor.getCommercialName() + " license";
  }

  @Override
  public String getCommandName() {
    return "doRemoveLicense";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite core doRemoveLicense iamsure true\nRemove the license";
  }

  @Override
  public String getHost() {
    return "all_servers";
  }
}
