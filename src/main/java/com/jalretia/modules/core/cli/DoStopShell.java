/*
 * Hidden command doStopShell that sets only its name, description and visibility; the description
 * says it stops a running Jython shell.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCommand;

public class DoStopShell extends ZxCoreCommand {

  public DoStopShell(ZxCommand parent) {
    super(parent);
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getDescription() {
    return "Stop a running Jython shell.";
  }

  @Override
  public String getCommandName() {
    return "doStopShell";
  }
}
