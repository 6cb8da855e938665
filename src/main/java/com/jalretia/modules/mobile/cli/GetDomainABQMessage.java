/*
 * Reads a domain-scoped ABQ message. The arguments become a ZxMobile getABQMessage request with
 * abqMessageClass fixed to DOMAIN, and the host's reply is printed through the standard response
 * formatter before the progress monitor runs. The command is a child of GetABQMessage.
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

public class GetDomainABQMessage extends ZxCommand {

  public GetDomainABQMessage(GetABQMessage getAbqMessage) {
    super(getAbqMessage);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Order is domain, message type, locale, so 'example.com blocked all' gives
    // domain=example.com, abqMessageType=blocked, locale=all.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("domain", "domain", true, String.class)
            .setExample("example.com"),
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
    return "domain";
  }

  @Override
  public String getDescription() {
    return "Get a domain ABQ message";
  }

  @Override
  public String getUsageExample() {
    // Prefixes each example with the full parent chain, so the text follows wherever the command
    // is mounted; the three lines show a specific locale, default and all.
    return this.getCommandWithAllParentsAsString() + " example.com blocked it\n" +
           this.getCommandWithAllParentsAsString() + " example.com blocked default\n" +
           this.getCommandWithAllParentsAsString() + " example.com blocked all";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "getABQMessage");
    // Set before parsing and absent from the schema, so the class stays DOMAIN.
    request.put("abqMessageClass", ABQMessage.Class.DOMAIN.name());
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }
}
