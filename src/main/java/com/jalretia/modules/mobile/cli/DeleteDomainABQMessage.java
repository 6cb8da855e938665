/*
 * Deletes a domain-level ABQ message for one message type and locale, then follows the operation's
 * progress. exec puts the module, the deleteABQMessage action and the DOMAIN message class into a
 * JSON request, and lets the parser add domain, type and locale. It then sends the request to the
 * host, prints the formatted reply and passes that reply to the progress monitor. The constructor
 * accepts only a DeleteABQMessage as parent.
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

public class DeleteDomainABQMessage extends ZxCommand {
  public DeleteDomainABQMessage (DeleteABQMessage deleteAbqMessage) {
    super(deleteAbqMessage);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // All three parameters are required: type takes blocked or quarantined, and locale takes
    // either default or a locale name, as the examples show.
    return new ZxCLIParameter[]{
        /* Mandatory parameters */
        new ZxCLIParameter("domain", "domain", true, String.class)
            .setExample("example.com"),
        new ZxCLIParameter("type", "abqMessageType", true, String.class)
            .setExample("blocked|quarantined"),
        new ZxCLIParameter("locale", "locale", true, String.class)
            .setExample("default|a valid locale"),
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
    return "Delete a domain abq message";
  }

  @Override
  public String getUsageExample() {
    return this.getCommandWithAllParentsAsString() + " example.com default";
  }

  @Override
  public int exec(String[] args) throws Exception {
    /* Create json object out of command line arguments */
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    // Matches DeleteABQMessage.ACTION but is written out here, so changing one of them leaves the
    // other as it is.
    request.put("action", "deleteABQMessage");
    request.put("abqMessageClass", ABQMessage.Class.DOMAIN.name());
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);

    /* Execute command and get result json object */
    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    /* Format result into human readable format */
    String out = new ZxResponseFormatter().format(info, this.isJSONOutput());
    System.out.println(out);
    /* Let user know that operation is undergoing */
    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }
}
