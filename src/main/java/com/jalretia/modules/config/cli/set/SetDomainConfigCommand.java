/*
 * Domain variant of the config write. It takes a domain, an attribute and a value and sends them
 * with the action set_domain_config through the shared base exec.
 */
package com.jalretia.modules.config.cli.set;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxDomain;

public class SetDomainConfigCommand extends ExecSetConfigCommand {

	protected SetDomainConfigCommand(SetConfigCommand parent) {
		super(parent, NAME, PAPI_REQUEST);
	}

	public static final String NAME = "domain";
	public static final String DOMAIN = "domain";
	/**
	 * Hides the inherited ATTRIBUTE with the same text, so this schema reads this copy; both must
	 * change together to keep the request keys the same.
	 */
	public static final String ATTRIBUTE = "attribute";
	public static final String PAPI_REQUEST = "set_domain_config";

	@Override
	public String getDescription() {
		return "Set config of a domain";
	}

	@Override
	public ZxCLIParameter[] getSchema() {
		// Object, attribute, value, as in the example "example.net teamChatEnabled true"; the
		// value stays a String whatever the attribute type.
		ZxCLIParameter domain = new ZxCLIParameter(DOMAIN, OBJECT_NAME, true, ZxDomain.class);
		ZxCLIParameter attribute = new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE, true, String.class);
		ZxCLIParameter value = new ZxCLIParameter(VALUE, VALUE, true, String.class);
		return new ZxCLIParameter[]{domain, attribute, value};
	}

	@Override
	public String getUsageExample() {
		return getCommandWithAllParentsAsString()
				+ " example.net teamChatEnabled true\n  "
				+ "Sets the value of the attribute 'teamChatEnabled' to true for the domain";
	}
}
