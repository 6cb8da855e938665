/*
 * Defines doStopOperation, which takes one required operation id. The id is sent as operationId.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.UUID;

public class DoStopOperation extends ZxPowerstoreCommand {

	public DoStopOperation(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public ZxCLIParameter[] getSchema () {
		ZxCLIParameter[] schema = new ZxCLIParameter[1];
		// Typed as UUID, so the id is given in the standard text form shown in the usage example.
		schema[0] = new ZxCLIParameter("operation_uuid", "operationId", true, UUID.class);

		return schema;
	}

	@Override
	public String getUsageExample() {
		String res = "zxsuite " + getParentCommand().getCommandName() + " doStopOperation";
		res += " 30ed9eb9-eb28-4ca6-b65e-9940654b8601";
		res += "\n" + "Stops operation with id = 30ed9eb9-eb28-4ca6-b65e-9940654b8601";
		return res;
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
