/*
 * Defines getMovedMailboxes, which takes no parameters because its schema is an empty array. It
 * appears in help because isHidden returns false.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GetMovedMailboxes extends ZxPowerstoreCommand {

	public GetMovedMailboxes(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public ZxCLIParameter[] getSchema () {
		return new ZxCLIParameter[0];
	}

	@Override
	public String getCommandName() {
		return "getMovedMailboxes";
	}

	@Override
	public String getDescription() {
		return "Get list of mailboxes moved and no more used";
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
