/*
 * A CLI subcommand that pauses replicas for the given accounts. It does not send its own name as
 * the action. It calls the setAccountReplicasStatus handler with status false and includes the
 * client's working directory. Accounts and input_file are both optional in the schema and are
 * applied by AtLeastOneOptionalParametersParser. The formatted reply is printed and passed to the
 * progress monitor, and exec returns 0.
 */
package com.jalretia.modules.ha.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.AtLeastOneOptionalParametersParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

public class PauseReplicasCommand extends HACommand {

  public static final String COMMAND_NAME = "pauseReplicas";
  /**
   * The server-side action. The status field in the request decides what it sets.
   */
  public static final String HANDLER = "setAccountReplicasStatus";

  public PauseReplicasCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandOperationName() {
    return "pauseReplicas";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("accounts", "accounts", false, String[].class),
      new ZxCLIParameter("input_file", "inputFile", false, String.class)
    };
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public int exec(final String[] args) throws Exception {
    final JSONObject request = new JSONObject();
    request.put("module", "ZxHA");
    request.put("action", HANDLER);
    // The client's current directory travels with the request, next to the optional input_file
    // argument.
    request.put("workingDir", System.getProperty("user.dir"));
    // Always false for this command; nothing on the command line can change it.
    request.put("status", false);
    new AtLeastOneOptionalParametersParser(getSchema()).applySchema(request, args);
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    final String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxHA", info);
    return 0;
  }

  @Override
  public String getUsageExample() {
    return
        "zxsuite ha pauseReplicas accounts u0@example.com,u1@example.com"
            + "\nPause all replicas for accounts u0@example.com and u1@example.com";
  }

  @Override
  public String getDescription() {
    return "Pause replica" + " [ALPHA]";
  }

  @Override
  public boolean isProgressSupported() {
    // Reported as unsupported, although exec still calls the progress monitor.
    return false;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
