/*
 * Adapts the shared MonitorOperation to the powerstore tree by reporting ZxPowerstore as its
 * module name.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.MonitorOperation;

class PowerstoreMonitorOperation extends MonitorOperation {

  public PowerstoreMonitorOperation(ZxCommand parentCommand) {
    super(parentCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxPowerstore";
  }
}
