/*
 * ZxCore command doColdUpdate that only supplies its name, description and usage text; running it
 * relies on the exec inherited from ZxCommand.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCommand;

public class DoColdUpdateCommand extends ZxCommand {

  public DoColdUpdateCommand(CoreCommand coreCommand) {
    super(coreCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }

  @Override
  public String getCommandName() {
    return "doColdUpdate";
  }

  @Override
  public String getDescription() {
    // Built on each call from the commercial name held in the inherited mPackageVendor field.
    return "[BETA] Update " + mPackageVendor.getCommercialName()
        + " with the latest update available, the version will be loaded on the next mailboxd restart";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite core doColdUpdate";
  }
}
