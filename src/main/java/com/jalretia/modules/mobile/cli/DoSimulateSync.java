/*
 * Defines the command that simulates a Sync for each synchronization state of a device on an
 * account. It uses its inherited exec.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccount;

public class DoSimulateSync extends ZxMobileCommand {

  public DoSimulateSync(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The account is typed ZxAccount rather than the ZxAccountName used by the other device
    // commands. The device id may be an existing id or new, as the example shows. days, initial
    // and device_type are optional, so the second usage example gives days and initial as
    // name-value pairs after the two required arguments.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccount.class),
        new ZxCLIParameter("device_id", "deviceId", true, String.class)
            .setExample("LG8955c3fa9|new"),
        new ZxCLIParameter("days", "days", false, Integer.class),
        new ZxCLIParameter("initial", "initial", false, Boolean.class),
        new ZxCLIParameter("device_type", "deviceType", false, String.class)
            .setExample("iphone|android")
    };
  }

  @Override
  public String getDescription() {
    return "Simulate a Sync command for each synchronization state of the device";
  }

  @Override
  public String getCommandName() {
    return "doSimulateSync";
  }

  @Override
  public String getUsageExample() {
    return 
"""
zxsuite mobile doSimulateSync account@example.com android1365173312
zxsuite mobile doSimulateSync account@example.com new days 2 initial false""";
  }
}
