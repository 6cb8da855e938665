/*
 * A CLI subcommand that removes a replica destination for accounts. destination is the only
 * required parameter. accounts and input_file are optional, and dry_run defaults to true. exec
 * presets module, action and the client's working directory, then applies the arguments with
 * ZxDefaultParser. It sends the request to the host, prints the formatted reply, monitors progress
 * and returns 0.
 */
package com.jalretia.modules.ha.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

public class RemoveAccountDestinationCommand extends HACommand {

  public static final String COMMAND_NAME = "removeAccountDestination";

  public RemoveAccountDestinationCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandOperationName() {
    return "removeAccountDestination";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("destination", "destination", true, String.class),
      new ZxCLIParameter("accounts", "accounts", false, String[].class),
      new ZxCLIParameter("input_file", "inputFile", false, String.class),
      new ZxCLIParameter("dry_run", "dryRun", false, Boolean.class)
        .setDefaultValue("true")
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
    request.put("action", COMMAND_NAME);
    // Sent alongside the optional input_file argument, as in pauseReplicas.
    request.put("workingDir", System.getProperty("user.dir"));
    // Uses the default parser, not the at-least-one parser used by pauseReplicas and
    // promoteAccounts.
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    final String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxHA", info);
    return 0;
  }

  @Override
  public String getUsageExample() {
    return
        "zxsuite ha removeAccountDestination serverA accounts u0@example.com,u1@example.com "
            + "\nRemove the replica of accounts u0@example.com and u1@example.com on serverA";
  }

  @Override
  public String getDescription() {
    return "Remove a replica" + " [ALPHA]";
  }

  @Override
  public boolean isProgressSupported() {
    // Progress is supported, so the monitor call in exec follows the returned operation.
    return true;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
