/*
 * Shows mobile provisioning values. Target type, target and an optional key are parsed into a
 * request whose module and action come from getModuleName and getPAPIRequestName, and the request
 * is sent to the host. The reply is printed by the provisioning-specific formatter. Without a key,
 * the usage text shows all properties for the target.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.format.ZxMobileProvisioningResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class GetProvisioning extends ZxMobileCommand {

  public GetProvisioning(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{new ZxCLIParameter("target_type", "targetType",
      true, ZxMultipleChoice.class).setExample("account|cos"),
      new ZxCLIParameter("target", "target", true, String.class)
      .setToLowerCase(true),
      new ZxCLIParameter("key", "key", false, String.class),

    };
  }

  @Override
  public int exec(String[] args) throws Exception {

    // build the request to be sent to the host
    JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    // getPAPIRequestName is not overridden here, so the action name comes from ZxMobileCommand.
    request.put("action", getPAPIRequestName());

    new ZxDefaultParser(getSchema()).applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxMobileProvisioningResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    // Its result is not used; exec returns 0 after it.
    new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
    return 0;
  }

  @Override
  public String getDescription() {
    return "Shows one or all mobile provisioning attributes values for the specified target";
  }

  @Override
  public String getCommandName() {
    return "getProvisioning";
  }

  @Override
  public  String getUsageExample(){
    return  "zxsuite mobile getProvisioning account john@example.com key zimbraMobilePolicyAllowDesktopSync\n" +
      "Shows the value of the zimbraMobilePolicyAllowDesktopSync property for John's account"+
      "\n\n" +
      "zxsuite mobile getProvisioning account john@example.com\n" +
      "Shows the value of all properties for John's account"+
      "\n\n"
      ;
  }
}
