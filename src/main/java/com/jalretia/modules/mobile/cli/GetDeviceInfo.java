/*
 * Declares getDeviceInfo, which asks for information on one device of one account. It supplies the
 * schema, the help text and a formatter, and leaves execution to ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccount;
import com.jalretia.zxcli.format.ZxFormatter;

public class GetDeviceInfo extends ZxMobileCommand {

  public GetDeviceInfo(ZxCommand parent, com.jalretia.zxcli.format.ZxFormatter zxMobileDevicesFormatter) {
    super(parent, zxMobileDevicesFormatter);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "accountName", true, ZxAccount.class),
      new ZxCLIParameter("device_id", "deviceId", true, String.class),
      new ZxCLIParameter("verbose", "verbose", false, Boolean.class).setDefaultValue("false"),
    };
  }
  @Override
  public String getDescription() {
    return "Display information about the provided device";
  }

  @Override
  public String getCommandName() {
    return "getDeviceInfo";
  }

  @Override
  public  String getUsageExample(){
    return "zxsuite mobile getdeviceinfo john@example.com Appl79032X2WA4S verbose true\n" +
      "Shows detailed info about John's device with id Appl79032X2WA4S";
  }

}
