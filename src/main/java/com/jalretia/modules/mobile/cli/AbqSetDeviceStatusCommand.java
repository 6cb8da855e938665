/*
 * Sets a device's synchronization status to Allowed, Blocked or Quarantined through the
 * abqSetDeviceStatus action, and prints the reply. Unlike allow, block and delete, it adds no
 * fixed command key, and the status chosen by the user travels as the status parameter instead.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqSetDeviceStatusCommand extends ZxCommand {

  public AbqSetDeviceStatusCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // device_id and status are required, while account is optional and lowercased by the parser.
    return new ZxCLIParameter[] {
        new ZxCLIParameter("device_id", "deviceId", true, String.class),
        new ZxCLIParameter("status", "status", true, String.class)
                .setExample("Allowed|Blocked|Quarantined"),
        new ZxCLIParameter("account", "account", false, String.class)
                .setExample("27ee8dd9-d813-4ca7-a988-580df0027a58|user1@example.com")
                .setToLowerCase(true),
    };
  }

  @Override
  public int exec(String[] args) throws ZxError {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "abqSetDeviceStatus");
    // Nothing is added after parsing, so the request holds module, action and the schema values.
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
    return "set";
  }

  @Override
  public String getDescription() {
    return "Set synchronization status for a device";
  }
}
