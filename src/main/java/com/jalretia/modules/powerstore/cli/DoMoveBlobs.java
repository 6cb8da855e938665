/*
 * Defines the doMoveBlobs command. exec builds a JSON request from the module and request names,
 * marks it as a single-policy run, adds the arguments parsed against getSchema, and sends it to
 * the host through the command executor. The reply is formatted and printed. For a human-readable
 * reply that failed with INVALID_VALUE_FOR_PARAMETER, the command syntax and help are printed as
 * well. The reply then goes to the progress monitor, whose exit status becomes the return code,
 * and getProgressTemplate gives the counters shown meanwhile.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public class DoMoveBlobs extends ZxPowerstoreCommand {

	public DoMoveBlobs(ZxCommand zxCommand) {
		super(zxCommand);
	}

	/**
	 * Used both as the command name and inside the usage example, so changing it changes what
	 * users type and what the help shows.
	 */
	public static final String DO_MOVE_BLOBS   = "doMoveBlobs";
	public static final String CUSTOM_HSM_POLICY = "customHSMPolicy";
	public static final String IS_SINGLE_POLICY  = "isSinglePolicy";

	@Override
	public ZxCLIParameter[] getSchema () {
		// Four entries: only action is required. The custom policy defaults to none and
		// deduplication to false, while read_error_threshold has no default set here.
		ZxCLIParameter[] schema = new ZxCLIParameter[4];
		schema[0] = new ZxCLIParameter("action",               "command", true, String.class)
		.setExample("start");
		schema[1] = new ZxCLIParameter("custom_policy", CUSTOM_HSM_POLICY, false, String.class)
		.setDefaultValue("none");
		schema[2] = new ZxCLIParameter("read_error_threshold",   "readErrorThreshold", false, Integer.class);
		schema[3] = new ZxCLIParameter("perform_deduplicate",   "performDeduplicate", false, Boolean.class)
		.setDefaultValue("false");

		return schema;
	}


	@Override
	public String getProgressTemplate() {
		return  " -- \n" +
				" Checked Mailboxes:  ${0,numCheckedAccounts}/${??,numTotalAccounts}\n" +
				" Affected Mailboxes: ${0,numUpAccounts}/${??,numTotalAccounts}\n" +
				" Last Account:       ${,currentAccount}\n"+
				" Policies:           ${,currentPolicy}\n"+
				" Moved Blobs:        ${0,numMovedBlobs}\n"+
				" Copied Blobs:       ${0,numCopiedBlobs}\n"+
				" Linked Blobs:       ${0,numLinkedBlobs}\n"+
				" Skipped Blobs:      ${0,numSkippedBlobs}\n"+
				" Total Data Read:    ${0,numMBytesRead} [${0,numBytesRead} bytes]\n"+
				" Total Data Written: ${0,numMBytesWritten} [${0,numBytesWritten} bytes]\n"+
				" Total Data Saved:   ${0,numMBytesSaved} [${0,numBytesSaved} bytes]\n";
	}

	@Override
	public boolean isProgressSupported() {return true;}

	@Override
	public String getUsageExample() {
		String res = "zxsuite "+getParentCommand().getCommandName() + " " + DO_MOVE_BLOBS;
		res += "\n"+"Move items between the Current Primary Store and the Current Secondary Store according to the default HSM policy";
		return res;
	}

	@Override
	public String getDescription() {
		return "Start the doMoveBlob operation.";
	}

	@Override
	public String getCommandOperationName() {
		return "MoveBlobs";
	}

	@Override
	public String getCommandName() {
		return DO_MOVE_BLOBS;
	}

	@Override
	public int exec(String[] args) throws Exception {
		JSONObject thisCommand = new JSONObject();
		thisCommand.put("module", getModuleName());
		thisCommand.put("action", getPAPIRequestName());
		thisCommand.put("workingdir", System.getProperty("user.dir"));
		// Put on the request before parsing, so it is sent on every call; applySchema then adds
		// the parsed fields to this same object.
		thisCommand.put(IS_SINGLE_POLICY, true);
		ZxDefaultParser parser = new ZxDefaultParser( getSchema() );
		parser.applySchema(thisCommand, args);
		JSONObject info =  getCommandExecutor().doRequest(thisCommand, getHost());

		String out = this.mFormatter.format(info, this.isJSONOutput());
		System.out.println(out);
		// Extra help is printed only for human-readable output with a reply that carries an error
		// entry. optBoolean with false treats a missing ok flag as a failure, and in JSON mode the
		// reply printed above is the only output.
		if (!info.optBoolean("ok", false) && info.containsKey("error") && !isJSONOutput()){
			JSONObject error = info.optJSONObject("error");
			// The null check and the empty-string default mean an error with no object or no code
			// just skips the help.
			if (error != null && error.containsKey("code") && error.optString("code", "").equals("INVALID_VALUE_FOR_PARAMETER")) {
				ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
				ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
				System.out.println("\nSyntax:");
				System.out.println("   " + synGen.getSyntax());
				System.out.println(helpGen.getHelp());
			}
		}
		// Runs even after a failed request; the monitor gets the raw reply, and its status code is
		// what the CLI exits with.
		ZxCLIExitStatus exitStatus = new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);

		return exitStatus.code();
	}
}
