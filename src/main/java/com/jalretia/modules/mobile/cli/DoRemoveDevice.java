/*
 * Defines the command that removes a device's SyncState and history for one account. It supplies a
 * two-argument schema and help text but no exec, so execution comes from ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;

public class DoRemoveDevice extends ZxMobileCommand {

  public DoRemoveDevice(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both the account and the device id are required. Unlike doResetDevice, there is no default
    // of all, so a device must always be named.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
        new ZxCLIParameter("device_id", "deviceId", true, String.class)
    };
  }

  @Override
  public String getDescription() {
    return "Removes all the device's SyncState and history from the server";
  }

  @Override
  public String getCommandName() {
    return "doRemoveDevice";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite mobile doRemoveDevice john@example.com Appl79032X2WA4S\nRemoves John's"
        + " Appl79032X2WA4S device SyncState";
  }
}
