/*
 * Account variant of the config write. It takes an account, an attribute and a new value and sends
 * them with the action set_account_config through the shared base exec.
 */
package com.jalretia.modules.config.cli.set;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxAccount;

public class SetAccountConfigCommand extends ExecSetConfigCommand {

	protected SetAccountConfigCommand(SetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "account";
	public static final String ACCOUNT = "account";
	/**
	 * Passed to the base constructor and returned as the request action.
	 */
	public static final String PAPI_REQUEST = "set_account_config";

	@Override
	public String getDescription() {
		return "Set config of an account";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		ZxCLIParameter account = new ZxCLIParameter(ACCOUNT, OBJECT_NAME, true, ZxAccount.class);
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		ZxCLIParameter value = new ZxCLIParameter(VALUE, VALUE, true, String.class);
		return new ZxCLIParameter[]{account, attribute, value};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " u0@example.com teamChatEnabled true\n  "
				+ "Sets the value of the attribute 'teamChatEnabled' to true for the account";
	}
}
