/*
 * Defines getVolumeStats, which takes a required volume name and two switches for reporting size
 * and blob count.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class GetVolumeStats extends ZxPowerstoreCommand {

	public GetVolumeStats(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public ZxCLIParameter[] getSchema () {
		// showSize and showNumBlobs both default to false, which fits the usage warning that these
		// options are IO intensive.
		ZxCLIParameter[] schema = new ZxCLIParameter[3];
		schema[0] = new ZxCLIParameter("volume_name",         "volumeName", true, String.class);
		schema[1] = new ZxCLIParameter("show_volume_size",    "showSize", false, Boolean.class)
				.setDefaultValue("false");
		schema[2] = new ZxCLIParameter("show_blob_num",       "showNumBlobs", false, Boolean.class)
				.setDefaultValue("false");
		return schema;
	}

	@Override
	public String getCommandName() {
		return "getVolumeStats";
	}

	@Override
	public String getUsageExample() {
		// The warning is put first so it heads the usage text, before the example.
		String res = "**BE CAREFUL** show_volume_size and show_blob_num options are IO intensive and thus disabled by default\n\n";
		res += "zxsuite "+getParentCommand().getCommandName() + " getVolumeStats volumeName";
		res += "\n"+"Shows stats for the volume with name equal to volumeName";
		return res;
	}

	@Override
	public String getDescription() {
		return "Show space occupation, number of items and blobs contained in a volume";
	}

}
