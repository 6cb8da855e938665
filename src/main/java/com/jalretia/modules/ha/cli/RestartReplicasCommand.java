/*
 * Sends a request to the ZxHA module's setAccountReplicasStatus action with status fixed to true,
 * for the accounts named on the command line or listed in an input file. The request is built in
 * exec, and getSchema supplies the parameters that AtLeastOneOptionalParametersParser reads from
 * the arguments. The request then goes to the host, the reply is printed, and the reply is handed
 * to a progress monitor.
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

public class RestartReplicasCommand extends HACommand {
  public final static String COMMAND_NAME = "restartReplicas";
  /**
   * The server-side action is HANDLER, not COMMAND_NAME, so renaming the command does not change
   * which action runs.
   */
  public final static String HANDLER      = "setAccountReplicasStatus";

  public RestartReplicasCommand(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandOperationName() {
    return COMMAND_NAME;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both parameters are declared with false as the third argument; accounts is read as a string
    // array and input_file as a single string.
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
  public int exec(final String[] args)
  throws Exception {
    final JSONObject request = new JSONObject();
    request.put("module", "ZxHA");
    request.put("action", HANDLER);
    request.put("workingDir", System.getProperty("user.dir"));
    // Status is always true here; the schema has no parameter that could change it.
    request.put("status", true);
    final AtLeastOneOptionalParametersParser parser = new AtLeastOneOptionalParametersParser(
        this.getSchema());
    parser.applySchema(request, args);
    final JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    final ZxResponseFormatter formatter = new ZxResponseFormatter();
    final String out = formatter.format(info, this.isJSONOutput());
    System.out.println(out);
    final ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    // Monitoring runs after the reply is printed, even though isProgressSupported returns false
    // for this command.
    monitor.monitorProgress("ZxHA", info);
    return 0;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite ha restartReplicas "
         + "accounts u0@example.com,u1@example.com\n"
         + "Restart all replicas for accounts u0@example.com and u1@example.com";
  }

  @Override
  public String getDescription() {
    return "Restart replica [ALPHA]";
  }

  @Override
  public boolean isProgressSupported() {
    return false;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
