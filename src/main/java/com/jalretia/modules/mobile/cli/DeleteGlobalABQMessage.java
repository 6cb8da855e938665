/*
 * Builds and sends a request that deletes a global ABQ message for one message type and locale.
 * exec seeds a JSON request with the module, the action and the GLOBAL message class. It lets the
 * parser fill in the type and locale from the arguments using getSchema, then sends the request to
 * the host through the command executor. Finally it prints the formatted reply and follows any
 * progress the reply reports. The command runs as the global subcommand of its DeleteABQMessage
 * parent.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessage;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DeleteGlobalABQMessage extends ZxCommand {

  public DeleteGlobalABQMessage(DeleteABQMessage deleteAbqMessage) {
    super(deleteAbqMessage);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both parameters are required and read in this order, so the first argument becomes
    // abqMessageType and the second becomes locale in the request.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("type", "abqMessageType", true, String.class)
            .setExample("blocked|quarantined"),
        new ZxCLIParameter("locale", "locale", true, String.class)
            .setExample("default|a valid locale")
    };
  }

  @Override
  public String getModuleName() {
    return ModuleName.MOBILE.toString();
  }

  @Override
  public String getCommandName() {
    return "global";
  }

  @Override
  public String getDescription() {
    return "Delete a global abq message";
  }

  @Override
  public String getUsageExample() {
    // Takes its name from the grandparent command, two levels above this one, and appends a fixed
    // sample of the subcommand path with its two arguments.
    return "zxsuite " + getParentCommand().getParentCommand().getCommandName()
        + " deleteABQMessage global blocked it";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "deleteABQMessage");
    // Set before parsing, and no schema key is named abqMessageClass, so the arguments cannot
    // change the GLOBAL scope.
    request.put("abqMessageClass", ABQMessage.Class.GLOBAL.name());

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    // Runs only after the reply has been printed, so the initial answer appears before progress
    // tracking starts.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }
}
