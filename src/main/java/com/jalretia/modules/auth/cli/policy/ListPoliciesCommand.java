/*
 * Builds a request carrying the module name and the action "listPolicies", fills it from the
 * command-line arguments using a schema of level, domain and service, and sends it to the host
 * through the command executor. It then prints the formatted reply and passes that reply to a
 * progress monitor. The command has no subcommands.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.PolicyCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

/**
 * "enforce2FA get": sends "listPolicies" for a COS or an account.
 */
public class ListPoliciesCommand extends PolicyCommand {

  public static final String LIST = "list";
  public static final String ACTION = "listPolicies";

  public ListPoliciesCommand(PolicyCommand parent) {
    super(parent);
  }

  @Override
  public int exec(final String[] args) throws Exception {
    final JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    request.put("action", ACTION);

    // The parser adds the parsed arguments to a request that already holds the module and the
    // action, so the request is complete before it is sent.
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    // Monitoring starts only after the reply has been printed. An exception from any step
    // propagates; otherwise the method returns 0.
    new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
    return 0;
  }

  @Override
  public String getDescription() {
    return "List the policies, globally or of a domain";
  }

  @Override
  public String getCommandName() {
    return LIST;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("level", "level", true, String.class).setExample("global|domain"),
      new ZxCLIParameter("domain", "domain", false, String.class),
      new ZxCLIParameter("service", "service", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    return getCommandWithAllParentsAsString() + " domain domain example.com";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
