/*
 * Removes a device from ABQ and prints the server's reply. exec reuses the abqSetDeviceStatus
 * action, fills the request from the parsed arguments and then fixes the command to delete, before
 * it sends the request to the current host.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqDeleteDeviceCommand extends ZxCommand {

  public AbqDeleteDeviceCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only device_id is required, and the parser is asked to lowercase the optional account.
    return new ZxCLIParameter[] {
        new ZxCLIParameter("device_id", "deviceId", true, String.class),
        new ZxCLIParameter("account", "account", false, String.class)
                .setExample("27ee8dd9-d813-4ca7-a988-580df0027a58/user1@example.com")
                .setToLowerCase(true),
    };
  }

  @Override
  public int exec(String[] args) throws ZxError {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "abqSetDeviceStatus");
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);
    // Set after the schema is applied, and it makes the shared abqSetDeviceStatus action delete
    // the device instead of changing its status.
    request.put("command", "delete");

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
    return "delete";
  }

  @Override
  public String getDescription() {
    return "Delete device from ABQ";
  }
}
