/*
 * Global variant of the config read. It names no target object, only an attribute, and sends it
 * with the action get_global_config.
 */
package com.jalretia.modules.config.cli.get;

import com.jalretia.zxcli.ZxCLIParameter;

public class GetGlobalConfigCommand extends ExecGetConfigCommand {

	protected GetGlobalConfigCommand(GetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "global";
	public static final String GLOBAL = "global";
	/**
	 * Passed to the base constructor and returned as the request action.
	 */
	public static final String PAPI_REQUEST = "get_global_config";

	@Override
	public String getDescription() {
		return "Get global configuration of an attribute";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// With no OBJECT_NAME parameter, only one positional argument, the attribute, is expected,
		// as in the example "teamChatEnabled".
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		return new ZxCLIParameter[]{attribute};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " teamChatEnabled\n  "
				+ "Retrieves the value of the global attribute 'teamChatEnabled'";
	}
}
