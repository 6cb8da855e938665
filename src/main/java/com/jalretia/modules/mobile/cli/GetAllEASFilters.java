/*
 * Defines the getAllEASFilters command with metadata only; execution is inherited from
 * ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GetAllEASFilters extends ZxMobileCommand {

  public GetAllEASFilters(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // An empty schema, so the command declares no arguments.
    return new ZxCLIParameter[]{
    };
  }
  @Override
  public String getDescription() {
    return "Shows the list of currently set EAS version filters";
  }

  @Override
  public String getCommandName() {
    return "getAllEASFilters";
  }

  @Override
  public  String getUsageExample(){
    // The second line of this text describes the command rather than being part of the invocation.
    return "zxsuite mobile getAllEASFilters\n" +
      "Shows the list of currently set EAS version filters";
  }
}
