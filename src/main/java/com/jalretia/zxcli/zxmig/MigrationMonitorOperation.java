/*
 * Places the shared monitor-operation command under the migration command, overriding only the
 * module name to the same "ZxBackup" that MigrationCommand reports.
 */
package com.jalretia.zxcli.zxmig;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.MonitorOperation;

class MigrationMonitorOperation extends MonitorOperation {

  public MigrationMonitorOperation(
      ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxBackup";
  }
}
