/*
 * Declares the "delete" leaf under the trusted-device command and, unlike its siblings, runs it
 * itself. exec builds a JSON request, fills it from the command-line arguments, sends it to the
 * host, prints the formatted reply and then monitors the operation's progress.
 */
package com.jalretia.modules.auth.cli.trusteddevice;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.modules.auth.cli.TrustedDeviceCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.format.AuthDateFormatter;
import com.jalretia.zxcli.parsing.AtLeastOneOptionalParametersParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DeleteTrustedDeviceCommand extends SubCommand<TrustedDeviceCommand> {

  public static final String COMMAND_NAME = "delete";
  public static final String PARAMETER_ACCOUNT = "account";
  public static final String PARAMETER_DEVICE_ID = "deviceId";
  public static final String PARAMETER_DEVICE_IP = "ip";

  public DeleteTrustedDeviceCommand(TrustedDeviceCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "Delete trusted devices";
  }

  /**
   * The device id and ip are both optional here; the parser used in exec is what combines them
   * with the arguments.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", PARAMETER_ACCOUNT, true, String.class),
      new ZxCLIParameter(PARAMETER_DEVICE_ID, PARAMETER_DEVICE_ID, false, String.class)
        .setExample("device-id"),
      new ZxCLIParameter(PARAMETER_DEVICE_IP, PARAMETER_DEVICE_IP, false, String.class)
        .setExample("192.168.42.42"),
    };
  }

  @Override
  public int exec(String[] args) throws Exception {
    // The request is keyed by module, action (the parent command's name) and request (this
    // command's name, "delete").
    JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    request.put("action", getParentCommand().getCommandName());
    request.put("request", getCommandName());
    // customizeRequest may return a different object, so the result is reassigned before the
    // arguments are applied to it.
    request = customizeRequest(request);
    // Writes the parsed argument values into the request according to this command's schema.
    new AtLeastOneOptionalParametersParser(getSchema()).applySchema(request, args);
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    // Renders the reply as JSON or as text depending on isJSONOutput, and prints it before
    // progress monitoring starts.
    final String out = new AuthDateFormatter().format(info, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);

    // Returns 0 whenever no exception was thrown; failures leave through the thrown exception
    // instead.
    return 0;
  }
}
