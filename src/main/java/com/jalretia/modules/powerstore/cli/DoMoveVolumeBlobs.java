/*
 * Defines the volume-to-volume blob move. getSchema lists the two required volume names and six
 * optional switches, and getProgressTemplate lists the counters shown while the move runs. The
 * name users type, doVolumeToVolumeMove, differs from the request name doMoveVolumeBlobs sent to
 * the server. Building and running the request are left to the superclass, since exec is not
 * overridden here.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoMoveVolumeBlobs extends ZxPowerstoreCommand {

	public DoMoveVolumeBlobs(ZxCommand zxCommand) {
		super(zxCommand);
	}


	@Override
	public ZxCLIParameter[] getSchema () {
		// The usage example passes the source and then the destination name, in the order of the
		// first two entries. The defaults are only_drive false, policy none, deduplication false,
		// delete_drive_previews true and overwrite_index_destination false; read_error_threshold
		// has none.
		ZxCLIParameter[] schema = new ZxCLIParameter[8];
		schema[0] = new ZxCLIParameter("source_volume_name",           "srcVolumeName", true, String.class);
		schema[1] = new ZxCLIParameter("destination_volume_name",      "dstVolumeName", true, String.class);
		schema[2] = new ZxCLIParameter("only_drive",                   "onlyDrive", false, Boolean.class)
				.setDefaultValue("false");
		schema[3] = new ZxCLIParameter("read_error_threshold",         "readErrorThreshold", false, Integer.class);
		schema[4] = new ZxCLIParameter("policy",                       "HSMPolicy", false, String.class)
				.setDefaultValue("none");
		schema[5] = new ZxCLIParameter("perform_deduplicate",          "performDeduplicate", false, Boolean.class)
				.setDefaultValue("false");
		schema[6] = new ZxCLIParameter("delete_drive_previews",        "deleteDrivePreviews", false, Boolean.class)
				.setDefaultValue("true");
		schema[7] = new ZxCLIParameter("overwrite_index_destination",        "overwriteIndexDestination", false, Boolean.class)
				.setDefaultValue("false");
		return schema;
	}

	@Override
	public String getCommandOperationName() {
		return "MoveVolumeBlobs";
	}

	@Override
	public String getProgressTemplate() {
		return  " -- \n" +
				" Checked Mailboxes:  ${0,numCheckedMailbox}\n" +
				" Moved Blobs:        ${0,numMovedBlobs}\n" +
				" Copied Blobs:       ${0,numCopiedBlobs}\n" +
				" Linked Blobs:       ${0,numLinkedBlobs}\n" +
				" Skipped Blobs:      ${0,numSkippedBlobs}\n" +
				" Moved Indexes:      ${0,movedIndexes}\n" +
				" Total MB Read:      ${0,numMBytesRead}\n" +
				" Total MB Written:   ${0,numMBytesWritten}\n" +
				" Total MB Saved:     ${0,numMBytesSaved}\n";
	}


	@Override
	public boolean isProgressSupported() {return true;}

	@Override
	public String getDescription() {
		return "Start the doMoveVolumeBlobs operation.";
	}

	@Override
	public String getCommandName() {
		// Not the same as getPAPIRequestName below. The usage example hardcodes this same string,
		// so the two must change together.
		return "doVolumeToVolumeMove";
	}

	@Override
	public String getPAPIRequestName(){return "doMoveVolumeBlobs";}

	@Override
	public String getUsageExample() {
		String res = "zxsuite "+getParentCommand().getCommandName() + " doVolumeToVolumeMove";
		res += " sourceVolume destVolume";
		res += "\n"+"Moves the whole sourceVolume to destVolume";
		return res;
	}


}
