/*
 * Defines doRemoveHsmPolicy. It sends a removeHSMPolicy request for the ZxPowerstore module with
 * the one required hsmPolicy argument, prints the formatted reply and passes it to the progress
 * monitor. The module and action here are literal strings rather than the inherited getters.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoRemoveHsmPolicy extends ZxPowerstoreCommand {

	public DoRemoveHsmPolicy(ZxCommand zxCommand) {
		super(zxCommand);
	}

	@Override
	public ZxCLIParameter[] getSchema () {
		ZxCLIParameter[] schema = new ZxCLIParameter[1];
		schema[0] = new ZxCLIParameter("hsm_policy",   "hsmPolicy", true, String.class);

		return schema;
	}

	@Override
	public int exec(String[] args) throws Exception {
		JSONObject thisCommand = new JSONObject();
		thisCommand.put("module", "ZxPowerstore");
		thisCommand.put("action", "removeHSMPolicy");
		ZxDefaultParser parser = new ZxDefaultParser( getSchema() );
		parser.applySchema(thisCommand, args);
		JSONObject info =  getCommandExecutor().doRequest(thisCommand, getHost());
		// A new formatter is created for each call, and a newline is added after the formatted
		// text.
		String out = new ZxResponseFormatter().format(info, this.isJSONOutput())+"\n";
		System.out.println(out);
		new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", info);
		// Returns 0 whatever the reply contains; the status from the monitor is not used here.
		return 0;
	}

	@Override
	public String getUsageExample() {
		String res = "zxsuite "+getParentCommand().getCommandName() + " doRemoveHsmPolicy";
		// The policy is quoted as one argument because it contains a comma and spaces.
		res += " \"message, document:before:-2month\"";
		res += "\n"+"Remove the HSM policy: \"message, document:before:-2month\"";
		return res;
	}

	@Override
	public String getCommandName() {
		return "doRemoveHsmPolicy";
	}

	@Override
	public String getDescription() {
		return "Remove a policy from HSM.";
	}
}
