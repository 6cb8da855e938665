/*
 * Domain variant of the config read. It takes a domain and an attribute and sends them with the
 * action get_domain_config through the shared base exec.
 */
package com.jalretia.modules.config.cli.get;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxDomain;

public class GetDomainConfigCommand extends ExecGetConfigCommand {

	protected GetDomainConfigCommand(GetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "domain";
	public static final String DOMAIN = "domain";
	/**
	 * Hides the inherited ATTRIBUTE with the same text, so this class's schema reads this copy; if
	 * either text changes alone, the domain parameter stops matching the others.
	 */
	public static final String ATTRIBUTE = "attribute";
	public static final String PAPI_REQUEST = "get_domain_config";

	@Override
	public String getDescription() {
		return "Get config of a domain";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// The domain fills the shared OBJECT_NAME slot, so the request layout matches the account,
		// COS and server variants.
		ZxCLIParameter domain = new ZxCLIParameter(DOMAIN, OBJECT_NAME, true, ZxDomain.class);
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		return new ZxCLIParameter[]{domain, attribute};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " example.com teamChatEnabled\n  "
				+ "Retrieves the value of the attribute 'teamChatEnabled' of the domain";
	}
}
