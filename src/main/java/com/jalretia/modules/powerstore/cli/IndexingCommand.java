/*
 * Defines the hidden Indexing group command under the powerstore command. Its only subcommand is
 * the content extraction endpoint command. Running it directly prints the help for that subcommand
 * and returns 0, and its module name comes from the POWERSTORE entry of ModuleName.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class IndexingCommand extends ZxCommand {

	public IndexingCommand(PowerstoreCommand powerstoreCommand) {
		super( powerstoreCommand );
	}

	@Override
	public String getModuleName() {
		return ModuleName.POWERSTORE.getModuleName();
	}

	@Override
	public String getCommandName() {
		return "Indexing";
	}

	@Override
	public List<ZxCommand> getSubCommands() {
		// A new list holding a new subcommand is built on each call.
		LinkedList<ZxCommand> subCommands = new LinkedList<>();
		subCommands.add( new ContentExtractionEndpointCommand( this ) );
		return subCommands;
	}

	@Override
	public int exec(String[] args) throws Exception {
		ZxDefaultHelpGenerator gen = new ZxDefaultHelpGenerator(this);
		System.out.println(gen.getSubCommandsHelp());
		return 0;
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public String getDescription() {
		return "Handle indexing";
	}
}
