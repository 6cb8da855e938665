/*
 * The core CLI's getAllOperations sub-command. It sends a request of the same name and formats the
 * answer with the formatter given by its parent.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

/**
 * Lists the running and queued operations of every module through the ZxCore request
 * "getAllOperations"; hidden ones only with verbose true.
 */
public class GetAllOperations extends ZxCommand {

  /**
   * CoreCommand passes a ZxGetAllOperationsFormatter here, which formats the response.
   */
  public GetAllOperations(ZxCommand parent, ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public String getModuleName() {
    return ModuleName.CORE.getModuleName();
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The CLI name verbose fills the request field showHiddenOperations. It is optional, and its
    // default is the string "false".
    return new ZxCLIParameter[]{
        new ZxCLIParameter("verbose", "showHiddenOperations", false, Boolean.class).setDefaultValue("false")
    };
  }

  @Override
  public String getCommandName() {
    return "getAllOperations";
  }

  @Override
  public String getDescription() {
    return "Displays all running and queued operations";
  }

  @Override
  public String getUsageExample() {
    return getCommandWithAllParentsAsString() + "\nShows all running and queued operations";
  }
}
