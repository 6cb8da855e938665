/*
 * Declares getDeviceList, a single-argument command listing device ids for an account, with
 * execution inherited from ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;

public class GetDeviceList extends ZxMobileCommand {

  public GetDeviceList(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The account is parsed as ZxAccountName and stored under accountName, the only key these
    // arguments add.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
    };
  }
  @Override
  public String getDescription() {
    return "Display all devices for the provided account";
  }

  @Override
  public String getCommandName() {
    return "getDeviceList";
  }

  @Override
  public  String getUsageExample(){
    return "zxsuite mobile getdevicelist john@example.com\n" +
      "Shows all John's devices ids";
  }

}
