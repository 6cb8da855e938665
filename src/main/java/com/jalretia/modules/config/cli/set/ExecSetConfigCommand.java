/*
 * Sends a config write to the server and prints the reply. exec follows the same steps as the read
 * command, but the fixed command is "set" and subclass schemas add a value after the attribute.
 * The parser fills in the positional arguments from the subclass schema, the command executor
 * sends the request, and the answer is formatted and printed. If the server rejects a parameter
 * value, syntax and help follow in text mode. The progress monitor decides the exit code.
 */
package com.jalretia.modules.config.cli.set;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.SortedJSONResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public abstract class ExecSetConfigCommand extends ZxCommand {

	/**
	 * Both fields are set once by each subclass constructor and read back through the getters.
	 */
	private final String name;
	private final String papiRequest;

	protected ExecSetConfigCommand(SetConfigCommand parent, String name, String papiRequest) {
		super(parent, new SortedJSONResponseFormatter());
		this.name = name;
		this.papiRequest = papiRequest;
	}

	public static final String OBJECT_NAME = "objectName";
	public static final String ATTRIBUTE = "attribute";
	/**
	 * The third positional slot used by every set schema that is shown; the global variant has
	 * only attribute and value.
	 */
	public static final String VALUE = "value";

	@Override
	public String getModuleName() {
		return "ZxConfig";
	}

	@Override
	public String getCommandName() {
		return name;
	}

	@Override
	public String getPAPIRequestName() {
		return papiRequest;
	}

	@Override
	public int exec(String[] args) throws Exception {
		// For the COS subclass this yields module "ZxConfig", action "set_cos_config" and command
		// "set", before the parser adds the COS, attribute and value.
		JSONObject request = new JSONObject();
		request.put("module", getModuleName());
		request.put("action", getPAPIRequestName());
		request.put("workingdir", System.getProperty("user.dir"));
		request.put("command", "set");

		// getSchema is the subclass override, so the number of arguments (two or three) depends on
		// the variant.
		ZxDefaultParser parser = new ZxDefaultParser(getSchema());
		parser.applySchema(request, args);

		JSONObject info = getCommandExecutor().doRequest(request, getHost());

		String out = mFormatter.format(info, isJSONOutput());
		System.out.println(out);
		// Show the syntax and help when the server rejected a parameter value
		if (!info.optBoolean("ok", false) && info.containsKey("error") && !isJSONOutput()) {
			// If "error" is not a JSON object this returns null, and no syntax or help is printed.
			JSONObject error = info.optJSONObject("error");
			if (error != null) {
				if (error.containsKey("code") && error.optString("code", "").equals("INVALID_VALUE_FOR_PARAMETER")) {
					ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
					ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
					System.out.println("\nSyntax:");
					System.out.println("   " + synGen.getSyntax());
					System.out.println(helpGen.getHelp());
				}
			}
		}

		// The exit code comes from the monitor reading the reply, not from the ok flag checked
		// above.
		ZxOperationProgressMonitor opm = new ZxOperationProgressMonitor(this);
		ZxCLIExitStatus exitStatus = opm.monitorProgress(getModuleName(), info);
		return exitStatus.code();
	}
}
