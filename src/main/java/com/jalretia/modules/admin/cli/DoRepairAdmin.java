/*
 * Runs the admin module's "doRepairAdmin" action to repair delegation and domain settings, prints
 * the formatted response and follows the operation with a progress monitor. Its single required
 * parameter, action, has "start" as its example value. Unlike the delegation commands, the request
 * carries no "message" or "requestIp" keys.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

/**
 * Repair Admin delegation and domain setting
 * <p>
 */
public class DoRepairAdmin extends ZxAdminCommand {



  /**
   * Here the parent of this command must be passed.
   *
   * @param parent The parent of this command
   */
  public DoRepairAdmin(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {

    return new ZxCLIParameter[] {
      new ZxCLIParameter("action", "command", true, String.class).setExample("start"), };
  }

  @Override
  public int exec(String[] args) throws Exception {

    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "doRepairAdmin");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxAdmin", info);
    // The exit code is 0 once monitoring returns; a failure shows only as a thrown exception or in
    // the printed response.
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doRepairAdmin";
  }

  @Override
  public String getDescription() {
    return "Repair Admin delegation and domain setting";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite admin doRepairAdmin";
  }
}
