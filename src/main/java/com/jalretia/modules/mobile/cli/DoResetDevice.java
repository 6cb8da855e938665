/*
 * Defines the command that resets device SyncState for an account. It declares only a schema and
 * help text, so it runs through the exec inherited from ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;

public class DoResetDevice extends ZxMobileCommand {

  public DoResetDevice(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
        new ZxCLIParameter("device_id", "deviceId", false, String.class).setDefaultValue("all")
    };
  }

  @Override
  public String getDescription() {
    return "Resets the device's SyncState for a single account";
  }

  @Override
  public String getCommandName() {
    return "doResetDevice";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite mobile doResetDevice john@example.com Appl79032X2WA4S\nResets John's"
        + " Appl79032X2WA4S device SyncState";
  }
}
