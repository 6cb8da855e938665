/*
 * Defines the hidden removeS3OrphanedMailboxes command, which takes one required volume name. It
 * extends ZxCommand directly rather than ZxPowerstoreCommand, and it returns the ZxPowerstore
 * module name itself.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoRemoveS3OrphanedMailboxes extends ZxCommand {

	public DoRemoveS3OrphanedMailboxes(PowerstoreCommand powerstoreCommand) {
		super(powerstoreCommand);
	}

	@Override
	public ZxCLIParameter[] getSchema () {
		ZxCLIParameter[] schema = new ZxCLIParameter[1];
		schema[0] = new ZxCLIParameter("volume", "volume", true, String.class)
				.setExample("volume name");

		return schema;
	}

	@Override
	public String getModuleName() {
		// The same literal module string that DoRemoveHsmPolicy and GetHsmPolicy put in their
		// requests.
		return "ZxPowerstore";
	}

	@Override
	public String getCommandName() {
		return "removeS3OrphanedMailboxes";
	}

	@Override
	public String getDescription() {
		return "Remove directories of deleted mailboxes in S3 store";
	}

	@Override
	public boolean isHidden() {
		return true;
	}

}
