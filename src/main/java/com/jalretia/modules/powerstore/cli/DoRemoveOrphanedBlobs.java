/*
 * Defines doRemoveOrphanedBlobs. It takes a required action, an optional list of volume names and
 * a dry-run flag. Its progress display shows the current volume and the counts of removed
 * mailboxes and blobs. It is constructed from a PowerstoreCommand parent rather than a plain
 * ZxCommand.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoRemoveOrphanedBlobs extends ZxPowerstoreCommand {

	public DoRemoveOrphanedBlobs(PowerstoreCommand powerstoreCommand) {
		super(powerstoreCommand);
	}

	@Override
	public ZxCLIParameter[] getSchema () {
		ZxCLIParameter[] schema = new ZxCLIParameter[3];
		schema[0] = new ZxCLIParameter("action",         "command", true, String.class)
				.setExample("start");
		// Typed as a string array; the example gives the names as a comma-separated list.
		schema[1] = new ZxCLIParameter("volumes",         "volumeNames", false, String[].class)
		.setExample("message1,hsm");
		schema[2] = new ZxCLIParameter("dry_run",         "dryRun", false, Boolean.class);

		return schema;
	}

	@Override
	public String getCommandName() {
		return "doRemoveOrphanedBlobs";
	}

	@Override
	public String getDescription() {
		return "remove orphaned blobs";
	}

	@Override
	public String getProgressTemplate() {
		return	" -- \n" +
				" Current Volume:    ${,currentVolume}\n" +
				" Removed Mailboxes: ${0,globalDeletedMailboxes}\n" +
				" Removed Blobs:     ${0,globalDeletedBlobs}\n";
	}

	@Override
	public boolean isProgressSupported() {
		return true;
	}

}
