/*
 * Reads the trusted-device expiration, globally or for one domain. The class extends AuthCommand
 * but takes its parent and its parameter names and levels from PolicyCommand. exec writes the
 * module as the literal "ZxAuth" rather than calling getModuleName, adds the parsed arguments,
 * sends the request, prints the reply and monitors progress under that same literal. The command
 * word and the action sent are both "getExpiration".
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.AuthCommand;
import com.jalretia.modules.auth.cli.PolicyCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

/**
 * "policy trustedDevice getExpiration": reads the trusted-device expiration, globally or of a domain.
 */
public class GetTrustedDeviceExpiration extends AuthCommand {

  /**
   * Used both as the action in the request and as the command name, so the typed word and the
   * action are the same.
   */
  public static final String ACTION = "getExpiration";

  public GetTrustedDeviceExpiration(final PolicyCommand parent) {
    super(parent);
  }

  @Override
  public int exec(final String[] args) throws Exception {
    final JSONObject request = new JSONObject();
    // A literal module name; changing it means also changing the one passed to monitorProgress
    // below.
    request.put("module", "ZxAuth");
    request.put("action", ACTION);

    // applySchema adds level and domain from args to the request that already holds module and
    // action.
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // Any exception from parsing or the host call leaves exec; 0 is returned only after printing
    // and monitoring.
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    // Uses the same literal module as the request, so the monitor follows the module that was
    // called.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxAuth", info);
    return 0;
  }

  @Override
  public String getDescription() {
    return "Get expiration of trusted device";
  }

  @Override
  public String getCommandName() {
    return ACTION;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // level is required with global or domain; domain is optional and gives the domain for the
    // domain level.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(PolicyCommand.LEVEL_PARAMETER, PolicyCommand.LEVEL_PARAMETER, true, String.class)
        .setExample(PolicyCommand.GLOBAL_LEVEL + "|" + PolicyCommand.DOMAIN_LEVEL),
      new ZxCLIParameter(PolicyCommand.DOMAIN_PARAMETER, PolicyCommand.DOMAIN_PARAMETER, false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: level "domain", then the optional pair domain example.com.
    return getCommandWithAllParentsAsString() + " domain domain example.com";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // Empty, so nothing is dispatched below this command.
    return Collections.emptyList();
  }
}
