/*
 * Account variant of the config read. It takes an account and an attribute name and sends them
 * with the action get_account_config through the shared base exec.
 */
package com.jalretia.modules.config.cli.get;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxAccount;

public class GetAccountConfigCommand extends ExecGetConfigCommand {

	protected GetAccountConfigCommand(GetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "account";
	public static final String ACCOUNT = "account";
	/**
	 * Handed to the base constructor, which returns it as the request action.
	 */
	public static final String PAPI_REQUEST = "get_account_config";

	@Override
	public String getDescription() {
		return "Get config of an account";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// The account fills the shared OBJECT_NAME slot, so the base exec needs no
		// account-specific handling; the order, object then attribute, matches the usage example.
		ZxCLIParameter account = new ZxCLIParameter(ACCOUNT, OBJECT_NAME, true, ZxAccount.class);
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		return new ZxCLIParameter[]{account, attribute};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " u0@example.net teamChatEnabled\n  "
				+ "Retrieves the value of the attribute 'teamChatEnabled' of the account";
	}
}
