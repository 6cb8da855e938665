/*
 * Initializes the global ABQ messages by sending a ZxMobile initABQMessage request, printing the
 * formatted reply and then running the progress monitor. Its one argument is shown as all in the
 * example.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class InitABQMessage extends ZxCommand {
  public static final String ACTION = "initABQMessage";

  public InitABQMessage(ZxCommand zxMobileCommand) {
    super(zxMobileCommand);
  }


  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter("messages", "command", true, String.class)
            .setExample("all")
    };
  }

  @Override
  public String getModuleName() {
    return ModuleName.MOBILE.toString();
  }

  @Override
  public String getCommandName() {
    return ACTION;
  }

  @Override
  public String getDescription() {
    return "Initialize global abq messages";
  }


  @Override
  public String getUsageExample() {
    // Uses only the direct parent's name, which matches how MobileCommand registers this command
    // directly under itself.
    return "zxsuite " + getParentCommand().getCommandName() + " " + ACTION + " all";
  }


  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", ACTION);
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }
}
