/*
 * COS variant of the config write. It takes a COS name, an attribute and a value and sends them
 * with the action set_cos_config through the shared base exec.
 */
package com.jalretia.modules.config.cli.set;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxCos;

public class SetCosConfigCommand extends ExecSetConfigCommand {

	protected SetCosConfigCommand(SetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "cos";
	public static final String COS = "cos";
	/**
	 * Passed to the base constructor and returned as the request action.
	 */
	public static final String PAPI_REQUEST = "set_cos_config";

	@Override
	public String getDescription() {
		return "Set config of a COS";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// Object, attribute, value, as in the example "example_cos teamChatEnabled true"; the COS
		// fills the shared OBJECT_NAME slot.
		ZxCLIParameter cos = new ZxCLIParameter(COS, OBJECT_NAME, true, ZxCos.class);
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		ZxCLIParameter value = new ZxCLIParameter(VALUE, VALUE, true, String.class);
		return new ZxCLIParameter[]{cos, attribute, value};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " example_cos teamChatEnabled true\n  "
				+ "Sets the value of the attribute 'teamChatEnabled' to true for the COS";
	}
}
