package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Defines getNonLocalMailboxes, which takes no parameters because its schema is an empty array. It
 * stays visible in help because isHidden returns false.
 */
public class GetNonLocalMailboxes extends ZxPowerstoreCommand {

	public GetNonLocalMailboxes(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public ZxCLIParameter[] getSchema () {
		return new ZxCLIParameter[0];
	}

	@Override
	public String getCommandName() {
		return "getNonLocalMailboxes";
	}

	@Override
	public String getDescription() {
		return "Get list of inactive mailboxes";
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
