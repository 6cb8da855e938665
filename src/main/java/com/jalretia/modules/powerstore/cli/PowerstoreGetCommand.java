/*
 * Adapts the shared GetCommand to the powerstore tree by reporting ZxPowerstore as its module
 * name.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.GetCommand;

class PowerstoreGetCommand extends GetCommand {

  public PowerstoreGetCommand(ZxCommand parentCommand) {
    super(parentCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxPowerstore";
  }
}
