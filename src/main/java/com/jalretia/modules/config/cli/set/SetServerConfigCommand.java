/*
 * Server variant of the config write. It takes a server, an attribute and a value and sends them
 * with the action set_server_config through the shared base exec.
 */
package com.jalretia.modules.config.cli.set;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxServer;

public class SetServerConfigCommand extends ExecSetConfigCommand {

	protected SetServerConfigCommand(SetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "server";
	public static final String SERVER = "server";
	/**
	 * Passed to the base constructor and returned as the request action.
	 */
	public static final String PAPI_REQUEST = "set_server_config";

	@Override
	public String getDescription() {
		return "Set config of a server";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// Object, attribute, value, as in the example "mail.example.com teamChatEnabled true"; the
		// server fills the shared OBJECT_NAME slot.
		ZxCLIParameter server = new ZxCLIParameter(SERVER, OBJECT_NAME, true, ZxServer.class);
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		ZxCLIParameter value = new ZxCLIParameter(VALUE, VALUE, true, String.class);
		return new ZxCLIParameter[]{server, attribute, value};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " mail.example.com teamChatEnabled true\n  "
				+ "Sets the value of the attribute 'teamChatEnabled' to true for the server";
	}
}
