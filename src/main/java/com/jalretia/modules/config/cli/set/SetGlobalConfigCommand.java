/*
 * Global variant of the config write. It names no target object, only an attribute and a value,
 * and sends them with the action set_global_config.
 */
package com.jalretia.modules.config.cli.set;

import com.jalretia.zxcli.ZxCLIParameter;

public class SetGlobalConfigCommand extends ExecSetConfigCommand {

	protected SetGlobalConfigCommand(SetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "global";
	public static final String GLOBAL = "global";
	/**
	 * Passed to the base constructor and returned as the request action.
	 */
	public static final String PAPI_REQUEST = "set_global_config";

	@Override
	public String getDescription() {
		return "Set global configuration of an attribute";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// With no OBJECT_NAME parameter, exactly two positional arguments are expected, as in the
		// example "teamChatEnabled true".
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		ZxCLIParameter value = new ZxCLIParameter(VALUE, VALUE, true, String.class);
		return new ZxCLIParameter[]{attribute, value};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " teamChatEnabled true\n  "
				+ "Sets the value of the global attribute 'teamChatEnabled' to true";
	}
}
