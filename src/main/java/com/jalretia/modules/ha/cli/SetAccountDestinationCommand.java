/*
 * Sends a setAccountDestination request to the ZxHA module with a destination server, a priority,
 * and accounts given inline or through an input file. exec builds the request, and ZxDefaultParser
 * fills in the arguments according to getSchema. The request then goes to the host, the formatted
 * reply is printed, and the operation's progress is followed. Progress is shown with
 * InitReplicaOperation's feedback template, which that operation fills with its initialized and
 * total account counts.
 */
package com.jalretia.modules.ha.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.ha.operation.InitReplicaOperation;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

public class SetAccountDestinationCommand extends HACommand {
  public final static String COMMAND_NAME = "setAccountDestination";

  public SetAccountDestinationCommand(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandOperationName() {
    return COMMAND_NAME;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // destination and priority are marked with true as the third argument, while accounts and
    // input_file are marked false; priority is parsed as an Integer.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("destination", "destination", true, String.class),
        new ZxCLIParameter("priority", "priority", true, Integer.class),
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
    // This action name is the same string as COMMAND_NAME and as the operation name that
    // InitReplicaOperation records in its OperationInfo.
    request.put("action", "setAccountDestination");
    request.put("workingDir", System.getProperty("user.dir"));
    // The parser adds the parsed arguments to the request object that already holds module, action
    // and workingDir.
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);
    final JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    final ZxResponseFormatter formatter = new ZxResponseFormatter();
    final String out = formatter.format(info, this.isJSONOutput());
    System.out.println(out);
    final ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxHA", info);
    return 0;
  }

  @Override
  public String getUsageExample() {
    // In the examples the priority value follows the destination without its own keyword; the
    // closing note says a lower number is promoted first, so 10 goes ahead of 20.
    return "zxsuite ha setAccountDestination "
         + "accounts u0@example.com,u1@example.com destination server2.example.com 10\n"
         + "Init the replica of accounts u0@example.com and u1@example.com on server2.example.com "
         + "with priority 10 \n"
         + "\n"
         + "zxsuite ha setAccountDestination "
         + "input_file /tmp/accounts_for_replica destination server3.example.com 20\n"
         + "Init the replica of accounts listed in the /tmp/accounts_for_replica with priority 10 "
         + "\n"
         + "\n"
         + "\n"
         + "**Lower value of priority will be promoted first (priority 10 is higher than "
         + "priority=20)**";
  }

  @Override
  public String getDescription() {
    return "Start replica [ALPHA]";
  }

  @Override
  public boolean isProgressSupported() {
    // Returning true makes getProgressTemplate below the format used for progress output.
    return true;
  }

  @Override
  public String getProgressTemplate() {
    return InitReplicaOperation.FEEDBACK_TEMPLATE;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
