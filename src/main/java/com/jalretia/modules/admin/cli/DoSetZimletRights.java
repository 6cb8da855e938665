/*
 * Asks the admin module to reset the administrative zimlet rights of delegated admins, prints the
 * formatted response and follows the operation with a progress monitor. The schema is empty, so
 * the command defines no parameters of its own. The request holds the fixed module, action,
 * message and requestIp keys plus whatever the parser adds.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

/**
 * Fixes the administrative zimlet rights for all delegated admins.
 * <p>
 */
public class DoSetZimletRights extends ZxAdminCommand {



  /**
   * Here the parent of this command must be passed.
   *
   * @param parent The parent of this command
   */
  public DoSetZimletRights(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {

    // An empty array rather than null, so the parser in exec is still constructed from an array.
    return new ZxCLIParameter[] {};
  }

  @Override
  public int exec(String[] args) throws Exception {

    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "doSetZimletRights");
    request.put("message", true);
    request.put("requestIp", "127.0.0.1");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxAdmin", info);
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doSetZimletRights";
  }

  @Override
  public String getDescription() {
    return "Fixes the administrative zimlet rights for all delegated admins.";
  }

}
