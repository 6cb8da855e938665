/*
 * Defines the command that resumes a device's synchronization after a suspension. Its schema
 * matches doResetDevice: an account plus an optional device id.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;

public class DoResumeDeviceSync extends ZxMobileCommand {

  public DoResumeDeviceSync(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Leaving out the device id sends all. The matching doSuspendDeviceSync, by contrast, requires
    // an explicit id.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
        new ZxCLIParameter("device_id", "deviceId", false, String.class).setDefaultValue("all")
    };
  }

  @Override
  public String getDescription() {
    return "Resumes the device's synchronization after it has been suspended";
  }

  @Override
  public String getCommandName() {
    return "doResumeDeviceSync";
  }

  @Override
  public String getUsageExample() {
    return "";
  }
}
