/*
 * A CLI subcommand that requests the promoteAccounts action. The schema defaults are accounts
 * "all", threads 4 and dry_run true. The request is built from module and action, filled from the
 * arguments by AtLeastOneOptionalParametersParser and sent to the host. The formatted reply is
 * printed, and then progress is monitored with the feedback template owned by
 * PromoteAccountsOperation.
 */
package com.jalretia.modules.ha.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.ha.operation.PromoteAccountsOperation;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.AtLeastOneOptionalParametersParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

public class PromoteAccountsCommand extends HACommand {

  public static final String COMMAND_NAME = "promoteAccounts";

  public PromoteAccountsCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandOperationName() {
    return "promoteAccounts";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
   // With only destination given, the defaults fill in accounts=all, threads=4 and dryRun=true.
   // Passing dry_run false is the only way to send false.
   return new ZxCLIParameter[] {
     new ZxCLIParameter("accounts", "accounts", false, String[].class)
       .setDefaultValue("all"),
     new ZxCLIParameter("input_file", "inputFile", false, String.class),
     new ZxCLIParameter("destination", "destination", false, String.class),
     new ZxCLIParameter("threads", "threads", false, Integer.class)
       .setDefaultValue("4"),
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
    // Unlike pauseReplicas and removeAccountDestination, only module and action are preset here.
    final JSONObject request = new JSONObject();
    request.put("module", "ZxHA");
    request.put("action", COMMAND_NAME);
    new AtLeastOneOptionalParametersParser(getSchema()).applySchema(request, args);
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    final String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxHA", info);
    // Returns 0 whatever the reply says; errors arrive as exceptions.
    return 0;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite ha promoteAccounts ...";
  }

  @Override
  public String getDescription() {
    return "Update routing of a list of accounts" + " [ALPHA]";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getProgressTemplate() {
    // Changing that operation's template changes how this command's progress is shown.
    return PromoteAccountsOperation.FEEDBACK_TEMPLATE;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
