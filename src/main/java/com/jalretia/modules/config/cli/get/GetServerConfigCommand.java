/*
 * Server variant of the config read. It takes a server and an attribute and sends them with the
 * action get_server_config through the shared base exec.
 */
package com.jalretia.modules.config.cli.get;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxServer;

public class GetServerConfigCommand extends ExecGetConfigCommand {

	protected GetServerConfigCommand(GetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "server";
	public static final String SERVER = "server";
	/**
	 * Passed to the base constructor and returned as the request action.
	 */
	public static final String PAPI_REQUEST = "get_server_config";

	@Override
	public String getDescription() {
		return "Get config of a server";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// The server fills the shared OBJECT_NAME slot; object then attribute, as in the example
		// "mail.example.com teamChatEnabled".
		ZxCLIParameter server = new ZxCLIParameter(SERVER, OBJECT_NAME, true, ZxServer.class);
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		return new ZxCLIParameter[]{server, attribute};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " mail.example.com teamChatEnabled\n  "
				+ "Retrieves the value of the attribute 'teamChatEnabled' of the server";
	}
}
