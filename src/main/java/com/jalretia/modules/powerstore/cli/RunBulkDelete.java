/*
 * Defines the runBulkDelete command under PowerstoreCommand. It has a single optional-looking
 * volumes parameter and no exec override.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class RunBulkDelete extends ZxCommand {

  public RunBulkDelete(PowerstoreCommand powerstoreCommand) {
    super(powerstoreCommand);
  }

  /**
   * volumes is typed String[], and its example shows a comma-separated list of names.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter("volumes", "volumes", false, String[].class).setExample("message1,message2")
    };
  }

  @Override
  public String getModuleName() {
    return ModuleName.POWERSTORE.toString();
  }

  @Override
  public String getCommandName() {
    return "runBulkDelete";
  }

  @Override
  public String getDescription() {
    return "Run bulk delete requests";
  }
}
