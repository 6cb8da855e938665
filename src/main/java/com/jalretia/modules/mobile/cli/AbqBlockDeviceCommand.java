/*
 * Sends a request that blocks synchronization for one device, and prints the server's reply. exec
 * builds a JSON request with the ZxMobile module and the abqSetDeviceStatus action, fills it from
 * the arguments through the parser and getSchema, fixes the command to block, and sends it to the
 * current host through the command executor.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqBlockDeviceCommand extends ZxCommand {

  public AbqBlockDeviceCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The account value carries the lowercase flag, so the parser is asked to fold it before it
    // enters the request, and device_id is required but has no such flag.
    return new ZxCLIParameter[] {
        new ZxCLIParameter("device_id", "deviceId", true, String.class),
        new ZxCLIParameter("account", "account", false, String.class)
                .setExample("27ee8dd9-d813-4ca7-a988-580df0027a58|user1@example.com")
                .setToLowerCase(true),
    };
  }

  @Override
  public int exec(String[] args) throws ZxError {
    /* Create json object out of command line arguments */
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "abqSetDeviceStatus");
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);
    // Allow and delete use the same abqSetDeviceStatus action, so this fixed value is the only
    // part of the request that asks for a block.
    request.put("command", "block");

    /* Execute command and get result json object */
    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    /* Format result into human readable format */
    System.out.println(new ZxResponseFormatter().format(info, this.isJSONOutput()));
    return 0;
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public String getCommandName() {
    return "block";
  }

  @Override
  public String getDescription() {
    return "Deny synchronization for a quarantined device";
  }
}
