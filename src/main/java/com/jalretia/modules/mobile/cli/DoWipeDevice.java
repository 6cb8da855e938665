/*
 * Defines the command that wipes a device belonging to an account. It supplies only a schema and
 * help text and relies on the exec it inherits.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;

public class DoWipeDevice extends ZxMobileCommand {

  public DoWipeDevice(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // confirm and account_only both default to false, so a call with just an account and a device
    // id sends both flags as false. account_only is stored under the key accountOnlyRemoteWipe.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
        new ZxCLIParameter("device_id", "deviceId", true, String.class),
        new ZxCLIParameter("confirm", "confirm", false, Boolean.class).setDefaultValue("false"),
        new ZxCLIParameter("account_only", "accountOnlyRemoteWipe", false, Boolean.class)
            .setDefaultValue("false")
    };
  }

  @Override
  public String getDescription() {
    return "Wipes a device";
  }

  @Override
  public String getCommandName() {
    return "doWipeDevice";
  }

  @Override
  public String getUsageExample() {
    return "";
  }
}
