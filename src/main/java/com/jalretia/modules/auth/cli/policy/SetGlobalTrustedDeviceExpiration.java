/*
 * Sends a global-level request to set trusted-device expiration, as the "global" leaf under the
 * set-expiration command. It follows the same steps as the domain variant, but the level is
 * "global" and the only argument is the value, so the usage example passes just "20".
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

public class SetGlobalTrustedDeviceExpiration extends AuthCommand {

  public SetGlobalTrustedDeviceExpiration(final SetTrustedDeviceExpiration parent) {
    super(parent);
  }

  @Override
  public String getDescription() {
    return "Set global expiration of trusted device";
  }

  @Override
  public String getCommandName() {
    return "global";
  }

  @Override
  public String getUsageExample() {
    return getCommandWithAllParentsAsString() + " 20";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // A single required Long parameter, so the one positional argument must be readable as a Long.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("value", "value", true, Long.class)
    };
  }

  @Override
  public int exec(final String[] args) throws Exception {
    final JSONObject request = new JSONObject();
    request.put("module", "ZxAuth");
    request.put("action", "setExpiration");
    // This fixed level is the only request field, besides the parsed value, that differs from the
    // domain command.
    request.put("level", "global");

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    final String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    // Runs after the reply has been printed; exec returns 0 on every path that does not throw.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxAuth", info);
    return 0;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
