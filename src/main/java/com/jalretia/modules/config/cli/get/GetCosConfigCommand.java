/*
 * COS variant of the config read. It takes a COS name and an attribute and sends them with the
 * action get_cos_config through the shared base exec.
 */
package com.jalretia.modules.config.cli.get;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxCos;

public class GetCosConfigCommand extends ExecGetConfigCommand {

	protected GetCosConfigCommand(GetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "cos";
	public static final String COS = "cos";
	/**
	 * Passed to the base constructor and returned as the request action.
	 */
	public static final String PAPI_REQUEST = "get_cos_config";

	@Override
	public String getDescription() {
		return "Get config of a COS";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// The COS fills the shared OBJECT_NAME slot; object then attribute, as in the example
		// "example_cos teamChatEnabled".
		ZxCLIParameter cos = new ZxCLIParameter(COS, OBJECT_NAME, true, ZxCos.class);
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		return new ZxCLIParameter[]{cos, attribute};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " example_cos teamChatEnabled\n  "
				+ "Retrieves the value of the attribute 'teamChatEnabled' of the COS";
	}
}
