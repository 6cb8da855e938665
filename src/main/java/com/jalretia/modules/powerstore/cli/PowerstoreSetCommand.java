/*
 * Adapts the shared SetCommand to the powerstore tree by reporting ZxPowerstore as its module
 * name.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.SetCommand;

class PowerstoreSetCommand extends SetCommand {

  public PowerstoreSetCommand(ZxCommand parentCommand) {
    super(parentCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxPowerstore";
  }
}
