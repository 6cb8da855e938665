/*
 * Lists ABQ devices through an abqListDevices request, optionally narrowed by a status, and prints
 * the reply in human-readable or JSON form according to isJSONOutput.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqListCommand extends ZxCommand {

  public AbqListCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
        new ZxCLIParameter("status", "status", false, String.class)
            .setExample("Allowed|Blocked|Quarantined")
    };
  }

  @Override
  public int exec(String[] args) throws ZxError {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "abqListDevices");
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);

    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());

    System.out.println(new ZxResponseFormatter().format(info, this.isJSONOutput()));
    return 0;
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public String getCommandName() {
    return "list";
  }

  @Override
  public String getDescription() {
    return "List devices.";
  }
}
