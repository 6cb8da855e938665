/*
 * Defines getAllVolumes, which lists the volumes on the server. Only its name, description and
 * usage text are set here; its schema and execution come from the superclass.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCommand;

public class GetAllVolumes extends ZxPowerstoreCommand {

	public GetAllVolumes(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public String getUsageExample() {
		String res = "zxsuite " + getParentCommand().getCommandName() + " getAllVolumes";
		res += "\n" + "Shows info about all the volumes";
		return res;
	}

	@Override
	public String getDescription() {
		return "Prints all the volumes present in the server";
	}

	@Override
	public String getCommandName() {
		return "getAllVolumes";
	}
}
