/*
 * Sends a request that allows synchronization for one device under allow/block/quarantine control,
 * and prints the server's reply. exec builds a JSON request with the ZxMobile module and the
 * abqSetDeviceStatus action, lets the parser fill it from the arguments that getSchema describes,
 * fixes the command to allow, and hands it to the command executor for the current host.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqAllowDeviceCommand extends ZxCommand {

  public AbqAllowDeviceCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The boolean flag marks a parameter as mandatory, so a device id must always be given and an
    // account is optional.
    return new ZxCLIParameter[] {
        new ZxCLIParameter("device_id", "deviceId", true, String.class),
        new ZxCLIParameter("account", "account", false, String.class)
                .setExample("27ee8dd9-d813-4ca7-a988-580df0027a58|user1@example.com"),
    };
  }

  @Override
  public int exec(String[] args) throws ZxError {
    /* Create json object out of command line arguments */
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "abqSetDeviceStatus");
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);
    // Set after parsing, and the user never supplies it, since the schema holds no command
    // parameter.
    request.put("command", "allow");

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
    return "allow";
  }

  @Override
  public String getDescription() {
    return "Allow synchronization for a quarantined device";
  }
}
