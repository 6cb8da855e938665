/*
 * Defines the command that suspends synchronization for one device of an account. The exec it
 * inherits runs it.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;

public class DoSuspendDeviceSync extends ZxMobileCommand {

  public DoSuspendDeviceSync(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Unlike doResumeDeviceSync, the device id here has no default, so a suspend always names one
    // device explicitly.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
        new ZxCLIParameter("device_id", "deviceId", true, String.class)
    };
  }

  @Override
  public String getDescription() {
    return "Suspends the device's synchronization";
  }

  @Override
  public String getCommandName() {
    return "doSuspendDeviceSync";
  }

  @Override
  public String getUsageExample() {
    return "";
  }
}
