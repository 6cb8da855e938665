/*
 * Groups the five config write commands under the word "set". Run on its own, it only prints their
 * help.
 */
package com.jalretia.modules.config.cli.set;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class SetConfigCommand extends ZxCommand {


	public SetConfigCommand(ZxCommand parent) {
		super(parent);
	}

	public static final String NAME = "set";
	public static final String CONFIG_TYPE = "configType";

	@Override
	public String getModuleName() {
		return ModuleName.CONFIG.getModuleCommandName();
	}

	@Override
	public String getCommandName() {
		return NAME;
	}

	@Override 
	public String getDescription() {
		return "Set config related to a specific object";
	}

	@Override
	public List<ZxCommand> getSubCommands() {
		LinkedList<ZxCommand> commands = new LinkedList<>();
		commands.add(new SetAccountConfigCommand(this));
		commands.add(new SetCosConfigCommand(this));
		commands.add(new SetDomainConfigCommand(this));
		commands.add(new SetGlobalConfigCommand(this));
		commands.add(new SetServerConfigCommand(this));
		return commands;
	}

	@Override
	public int exec(String[] args) {
		// A leftover argument counts as an unknown action: help and the offending word go to
		// stderr with exit 1. With no arguments, help goes to stdout with exit 0.
		if(args.length > 0) {

			System.err.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());

			System.err.println("Invalid action \"" + args[0] + "\"");
			return 1;
		} else {
			System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
			return 0;
		}
	}
}
