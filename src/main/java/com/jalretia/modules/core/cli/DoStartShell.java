/*
 * Hidden command doStartShell that sets only its name, description and visibility; the description
 * says it starts a Jython interpreter bound to a port.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCommand;

public class DoStartShell extends ZxCoreCommand {

  public DoStartShell(ZxCommand parent) {
    super(parent);
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getDescription() {
    return "Start a Jython interpreter and bind it to a port.";
  }

  @Override
  public String getCommandName() {
    return "doStartShell";
  }
}
