/*
 * A CLI subcommand that asks the HA module for account replica status. exec builds a JSON request
 * naming the module and action and the output mode. It fills in the command-line arguments
 * according to getSchema and sends the request to the host through the command executor. It then
 * prints the formatted reply and hands that reply to the progress monitor. Every schema parameter
 * is optional; the host, replica, account and domain filters take string arrays, and the two
 * status filters take a single string.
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

public class GetAccountStatusCommand extends HACommand {

  public static final String COMMAND_NAME = "getAccountStatus";
  public static final String MAIL_HOST = "mailHost";
  public static final String REPLICA_SERVER = "replicaServer";
  public static final String ACCOUNTS = "accounts";
  public static final String DOMAINS = "domains";
  public static final String ACCOUNT_STATUS = "accountStatus";
  public static final String REPLICA_STATUS = "replicaStatus";
  /**
   * The request key under which exec stores whether JSON output was asked for.
   */
  public static final String OUTPUT_IN_JSON = "isJsonOutput";

  public GetAccountStatusCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandOperationName() {
    // Same literal as COMMAND_NAME but written separately, so renaming one does not rename the
    // other.
    return "getAccountStatus";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
     new ZxCLIParameter(MAIL_HOST, MAIL_HOST, false, String[].class)
         .setExample("host.example.com"),
     new ZxCLIParameter(REPLICA_SERVER, REPLICA_SERVER, false, String[].class)
         .setExample("host.replica.example.com"),
     new ZxCLIParameter(ACCOUNTS, ACCOUNTS, false, String[].class)
         .setExample("user@example.com"),
     new ZxCLIParameter(DOMAINS, DOMAINS, false, String[].class)
         .setExample("example.com"),
     new ZxCLIParameter(ACCOUNT_STATUS, ACCOUNT_STATUS, false, String.class)
         .setExample("active|paused"),
     new ZxCLIParameter(REPLICA_STATUS, REPLICA_STATUS, false, String.class)
         .setExample("available|unavailable")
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
    // Set before the arguments are applied to the request.
    request.put(OUTPUT_IN_JSON, isJSONOutput());
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // The reply drives both the printed output and the progress monitoring below.
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    final String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxHA", info);
    // Always returns 0 once the request completes; failures surface only as thrown exceptions.
    return 0;
  }

  @Override
  public String getUsageExample() {
    return
        "zxsuite ha GetAccountStatus all"
            + "\nDisplay replica status of all accounts registered for ha replica"
            + "\nzxsuite ha GetAccountStatus u0@example.com,u1@example.com"
            + "\nDisplay replica status of accounts u0@example.com and u1@example.com";
  }

  @Override
  public String getDescription() {
    return "Display sync status of accounts synchronized on this server" + " [ALPHA]";
  }

  @Override
  public boolean isProgressSupported() {
    // Progress is supported here, unlike pauseReplicas.
    return true;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
