/*
 * Defines doStopAllOperations, a command whose usage and description say it stops running
 * operations and empties the queue. The schema and exec come from the superclass.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCommand;

public class DoStopAllOperations extends ZxPowerstoreCommand {

	public DoStopAllOperations(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public String getUsageExample() {
		String res = "zxsuite " + getParentCommand().getCommandName() + " doStopAllOperations";
		res += "\n" + "Stops all running and queued operations";
		return res;
	}

	@Override
	public String getCommandName() {
		return "doStopAllOperations";
	}

	@Override
	public String getDescription() {
		return "Stops all running operations and empties the operations queue";
	}
}
