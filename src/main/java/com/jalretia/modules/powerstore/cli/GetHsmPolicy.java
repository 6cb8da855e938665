/*
 * Defines getHsmPolicy. It sends a getHSMPolicy request for the ZxPowerstore module with
 * readableString set, prints the formatted reply and passes it to the progress monitor before
 * returning 0.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class GetHsmPolicy extends ZxPowerstoreCommand {

	public GetHsmPolicy(ZxCommand zxCommand) {
		super(zxCommand);
	}


	@Override
	public int exec(String[] args) throws Exception {
		JSONObject thisCommand = new JSONObject();
		thisCommand.put("module", "ZxPowerstore");
		thisCommand.put("action", "getHSMPolicy");
		// Set before applySchema, so the parsed arguments are added to a request that already asks
		// for the readable form.
		thisCommand.put("readableString", true);
		// getSchema is not overridden in this class, so the parser uses the schema the superclass
		// returns.
		ZxDefaultParser parser = new ZxDefaultParser( getSchema() );
		parser.applySchema(thisCommand, args);
		JSONObject info =  getCommandExecutor().doRequest(thisCommand, getHost());
		String out = new ZxResponseFormatter().format(info, this.isJSONOutput())+"\n";
		System.out.println(out);
		new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", info);
		return 0;
	}


	@Override
	public String getUsageExample() {
		String res = "zxsuite "+getParentCommand().getCommandName() + " getHSMPolicy";
		res += "\n"+"Prints all the policies";
		return res;
	}

	@Override
	public String getDescription() {
		return "Prints all the policies";
	}

	@Override
	public String getCommandName() {
		return "getHsmPolicy";
	}
}
