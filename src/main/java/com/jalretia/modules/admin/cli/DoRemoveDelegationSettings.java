/*
 * Removes a user's delegated rights on a domain through the admin module, prints the formatted
 * response and follows the started operation. It sends the shared "doEditDelegationSettings"
 * action with the remove mode. Its schema takes only the required account and domain, both
 * lowercased, so no rights or quota options can be passed.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.admin.papi.DoEditDelegationSettingsHandler;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

/**
 * Remove a delegated user admin
 * <p>
 */
public class DoRemoveDelegationSettings extends ZxAdminCommand {



  /**
   * Here the parent of this command must be passed.
   *
   * @param parent The parent of this command
   */
  public DoRemoveDelegationSettings(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {

    return new ZxCLIParameter[] {
      new ZxCLIParameter("account", "account", true, String.class).setToLowerCase(true),
      new ZxCLIParameter("domain", "domain", true, String.class).setToLowerCase(true), };
  }

  @Override
  public int exec(String[] args) throws Exception {

    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "doEditDelegationSettings");
    // The action string is the same as in add and modify; this mode constant alone makes the
    // request a removal.
    request.put("mode", DoEditDelegationSettingsHandler.Mode.ZxDoRemoveDelegationSettings);
    request.put("message", true);
    request.put("requestIp", "127.0.0.1");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxAdmin", info);
    // Returns 0 unless an exception is thrown; the response is printed but not inspected.
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doRemoveDelegationSettings";
  }

  @Override
  public String getDescription() {
    return "Removes a delegation privilege for a user on a domain";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite admin doRemoveDelegationSettings john@example.com example.com\n" +
    "John no longer administers domain example.com";
  }
}
