/*
 * Groups the five config read commands under the word "get". Run on its own, it only prints their
 * help.
 */
package com.jalretia.modules.config.cli.get;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.LinkedList;
import java.util.List;

public class GetConfigCommand extends ZxCommand {


	public GetConfigCommand(ZxCommand parent) {
		super(parent);
	}

	public static final String NAME = "get";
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
		return "Get config related to a specific object";
	}

	@Override
	public List<ZxCommand> getSubCommands() {
		LinkedList<ZxCommand> commands = new LinkedList<>();
		commands.add(new GetAccountConfigCommand(this));
		commands.add(new GetCosConfigCommand(this));
		commands.add(new GetDomainConfigCommand(this));
		commands.add(new GetGlobalConfigCommand(this));
		commands.add(new GetServerConfigCommand(this));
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
