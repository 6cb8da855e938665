/*
 * Defines the command that resets every device state for one account. It takes only the account
 * name and uses its inherited exec.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;

public class DoResetAccount extends ZxMobileCommand {

  public DoResetAccount(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // There is no device parameter here. Resetting one device is the job of doResetDevice, which
    // takes a device id.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccountName.class)
    };
  }

  @Override
  public String getDescription() {
    return "Reset ALL device states for the provided account";
  }

  @Override
  public String getCommandName() {
    return "doResetAccount";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite mobile doResetAccount john@example.com\nResets all the device states for"
        + " John's account";
  }
}
