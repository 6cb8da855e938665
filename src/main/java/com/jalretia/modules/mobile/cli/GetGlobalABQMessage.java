/*
 * Reads a global ABQ message. Type and locale arguments are parsed into a ZxMobile getABQMessage
 * request whose abqMessageClass is GLOBAL, and the request is sent to the host. The reply is
 * printed with the standard response formatter before the progress monitor runs. It mirrors
 * GetDomainABQMessage without the domain argument.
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

public class GetGlobalABQMessage extends ZxCommand {

  public GetGlobalABQMessage(GetABQMessage getAbqMessage) {
    super(getAbqMessage);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Two positional values, type then locale; locale accepts all, default or a specific locale,
    // so 'blocked it' gives abqMessageType=blocked, locale=it.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("type", "abqMessageType", true, String.class)
            .setExample("blocked|quarantined"),
        new ZxCLIParameter("locale", "locale", true, String.class)
            .setExample("all|default|a valid locale")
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
    return "Get a global ABQ message";
  }

  @Override
  public String getUsageExample() {
    // Climbs past GetABQMessage to the module command for its name, repeating it for each of the
    // three example lines.
    return "zxsuite " + getParentCommand().getParentCommand().getCommandName() +
      " getABQMessage global blocked it\n" + "zxsuite " + getParentCommand().getParentCommand().getCommandName() +
      " getABQMessage global blocked default\n" + "zxsuite " + getParentCommand().getParentCommand().getCommandName() +
      " getABQMessage global blocked all";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "getABQMessage");
    // Fixed before parsing; no schema entry targets abqMessageClass.
    request.put("abqMessageClass", ABQMessage.Class.GLOBAL.name());
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }
}
