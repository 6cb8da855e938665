/*
 * Sends a domain-level request to set trusted-device expiration, as the "domain" leaf under the
 * set-expiration command. exec fixes the module, action and level fields, lets the parser add the
 * domain and value from the arguments, sends the request to the host, prints the formatted reply,
 * and then follows the operation's progress.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.AuthCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

public class SetDomainTrustedDeviceExpiration extends AuthCommand {

  public SetDomainTrustedDeviceExpiration(final SetTrustedDeviceExpiration parent) {
    super(parent);
  }

  @Override
  public String getDescription() {
    return "Set domain expiration of trusted device";
  }

  @Override
  public String getCommandName() {
    return "domain";
  }

  @Override
  public String getUsageExample() {
    // Combined with the parent chain, this gives a line such as "... domain example.com 20", which
    // supplies the two required schema parameters.
    return getCommandWithAllParentsAsString() + " example.com 20";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both parameters are required, and value is typed as Long, so the parser works from the
    // declared types when reading the arguments.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("domain", "domain", true, String.class),
      new ZxCLIParameter("value", "value", true, Long.class)
    };
  }

  @Override
  public int exec(final String[] args) throws Exception {
    final JSONObject request = new JSONObject();
    request.put("module", "ZxAuth");
    request.put("action", "setExpiration");
    request.put("level", "domain");

    // The parser fills the request only after the fixed fields are set, so the parsed arguments
    // join the module, action and level already in the request.
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    final String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    // Progress is monitored only after the reply has been printed, and exec returns 0 on every
    // path that does not throw.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxAuth", info);
    return 0;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
