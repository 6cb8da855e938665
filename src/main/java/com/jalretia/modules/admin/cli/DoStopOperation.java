/*
 * Admin CLI command that asks the ZxAdmin module to stop one running operation, given by its id.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.UUID;

public class DoStopOperation extends ZxAdminCommand {
  public DoStopOperation(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The only parameter, and required: typed as operation_uuid, parsed as a UUID and sent as
    // operationId. The usage example passes it by position.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("operation_uuid", "operationId", true, UUID.class)
    };
  }

  @Override
  public String getUsageExample() {
    return "zxsuite admin doStopOperation 30ed9eb9-eb28-4ca6-b65e-9940654b8601\n" +
      "Stops operation with id = 30ed9eb9-eb28-4ca6-b65e-9940654b8601";
  }

  @Override
  public String getDescription() {
    return "Stop a single running operation";
  }

  @Override
  public String getCommandName() {
    return "doStopOperation";
  }
}
