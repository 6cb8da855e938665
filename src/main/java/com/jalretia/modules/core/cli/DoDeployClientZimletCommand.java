/*
 * Sends one doDeployClientZimlet request to the ZxCore module, prints the formatted reply and then
 * follows its progress. The request starts with module, action name, the CLI's working directory
 * and also_auth false, and the parsed CLI arguments are then merged into it. If the reply is not
 * ok and carries an INVALID_VALUE_FOR_PARAMETER error code, plain-text output is followed by
 * syntax and help; the exit code comes from the progress monitor.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public class DoDeployClientZimletCommand extends ZxCommand {

  /**
   * Request key for the also_auth flag, which is put as false before the arguments are applied.
   */
  public static final String ALSO_AUTH = "also_auth";

  public DoDeployClientZimletCommand(CoreCommand coreCommand) {
    super(coreCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }

  @Override
  public String getCommandName() {
    return "doDeployClientZimlet";
  }

  @Override
  public String getDescription() {
    return "Deploy " + mPackageVendor.getCommercialName()
        + " Client zimlet to handle shared folders or calendars mobile sync.";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", this.getModuleName());
    request.put("action", this.getPAPIRequestName());
    request.put("workingdir", System.getProperty("user.dir"));
    request.put(ALSO_AUTH, false);
    // Applied after the fixed fields, so parsed arguments are merged into a request that already
    // holds module, action, workingdir and also_auth.
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);
    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    String out = mFormatter.format(info, this.isJSONOutput());
    System.out.println(out);
    // A reply without an ok field counts as not ok, but help is considered only when an error key
    // is also present.
    if (true != info.optBoolean("ok", false) && info.containsKey("error")) {
      // In JSON output mode the syntax and help text is skipped, so only the formatted reply is
      // printed.
      if (!this.isJSONOutput()) {
        JSONObject error = info.optJSONObject("error");
        // Only the INVALID_VALUE_FOR_PARAMETER code triggers help; any other error code, or an
        // error that is not an object, prints the reply alone.
        if (error != null
            && error.containsKey("code")
            && error.optString("code", "").equals("INVALID_VALUE_FOR_PARAMETER")) {
          ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
          ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
          System.out.println("\nSyntax:");
          System.out.println("   " + synGen.getSyntax());
          System.out.println(helpGen.getHelp());
        }
      }
    }
    // Progress is monitored for every reply, failed or not, and the monitor's status becomes the
    // exit code.
    ZxCLIExitStatus exitStatus = new ZxOperationProgressMonitor(this).monitorProgress(this.getModuleName(), info);
    return exitStatus.code();
  }
}
