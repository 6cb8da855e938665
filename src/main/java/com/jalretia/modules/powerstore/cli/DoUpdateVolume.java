/*
 * Defines doUpdateVolume as a group command. Run on its own, exec sends no request; it only prints
 * the help for its subcommands and returns 0. getSubCommands supplies one update command per
 * volume type, each created with this command as its parent.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class DoUpdateVolume extends ZxPowerstoreCommand {

	public DoUpdateVolume(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public int exec(String[] args) throws Exception {
		// Prints only the subcommand listing; the actual update is done by whichever subcommand
		// the user names.
		ZxDefaultHelpGenerator gen = new ZxDefaultHelpGenerator(this);
		System.out.println(gen.getSubCommandsHelp());
		return 0;
	}

	@Override
	public String getDescription() {
		return "Update a specific volume on the server";
	}

	@Override
	public String getCommandName() {
		return "doUpdateVolume";
	}

	@Override
	public String getUsageExample() {
		// The example gives the old volume name first, then pairs of option name and value.
		String res = "zxsuite " + getParentCommand().getCommandName() + " " + "doupdatevolume oldName volume_type secondary volume_name \"example volume\" volume_path \"/opt/zimbra/store_example/\"";
		res += "\n"+"Sets name of volume oldName to \"example volume\", make it secondary, and set its path to /opt/zimbra/store_example/";
		return res;
	}

	@Override
	public List<ZxCommand> getSubCommands() {
		// A new list and new subcommand objects are built on every call.
		List<ZxCommand> commands = new ArrayList<>();
		commands.add(new UpdateFileBlobVolume(this));
		commands.add(new UpdateOpenIOVolume(this));
		commands.add(new UpdateS3Volume(this));
		commands.add(new UpdateCustomS3Volume(this));
		commands.add(new UpdateSwiftVolume(this));
		commands.add(new UpdateEMCVolume(this));
		commands.add(new UpdateScalityS3Volume(this));
		commands.add(new UpdateCloudianVolume(this));
		commands.add(new UpdateCephVolume(this));
		commands.add(new UpdateYandexVolume(this));
		commands.add(new UpdateAlibabaVolume(this));
		commands.add(new UpdateMinIOVolume(this));
		return commands;
	}

}
