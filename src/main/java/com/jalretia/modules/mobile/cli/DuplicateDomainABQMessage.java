/*
 * Sends a request that copies one type of a domain's ABQ message from a source locale to a target
 * locale. exec seeds the JSON request with the module, the duplicateABQMessage action and the
 * DOMAIN message class. The parser then adds the four arguments from getSchema, and the request
 * goes to the host through the command executor. Finally exec prints the formatted reply and
 * monitors any progress that reply reports.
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

public class DuplicateDomainABQMessage extends ZxCommand {

  public DuplicateDomainABQMessage(DuplicateABQMessage duplicateAbqMessage) {
    super(duplicateAbqMessage);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // All four parameters are required and read in order: domain, message type, source locale and
    // target locale. They are stored as domain, abqMessageType, localeFrom and localeTo.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("domain", "domain", true, String.class)
            .setExample("example.com"),
        new ZxCLIParameter("type", "abqMessageType", true, String.class)
            .setExample("blocked|quarantined"),
        new ZxCLIParameter("locale_from", "localeFrom", true, String.class)
            .setExample("default|a valid locale"),
        new ZxCLIParameter("locale_to", "localeTo", true, String.class)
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
    // Builds the prefix from the full chain of parent command names, so the shown path follows
    // those commands' actual names.
    return getCommandWithAllParentsAsString() + " example.com en_US en_UK";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "duplicateABQMessage");
    // Set before parsing, and no schema key is named abqMessageClass, so the arguments cannot
    // change the DOMAIN scope.
    request.put("abqMessageClass", ABQMessage.Class.DOMAIN.name());

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    // Starts only after the reply has been printed, so the user sees the initial answer before any
    // progress output.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }
}
