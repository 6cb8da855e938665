/*
 * Declares getUserDeviceInfo, which shows device information for one account, leaving execution to
 * ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;

public class GetUserDeviceInfo extends ZxMobileCommand {

  public GetUserDeviceInfo(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
    };
  }
  @Override
  public String getDescription() {
    return "Display user device info";
  }

  @Override
  public String getCommandName() {
    return "getUserDeviceInfo";
  }

  @Override
  public  String getUsageExample(){
    return "zxsuite mobile getUserDeviceInfo john@example.com\n" +
      "Shows John's device information";
  }

}
