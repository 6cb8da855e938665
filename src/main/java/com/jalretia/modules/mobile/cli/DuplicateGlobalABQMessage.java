/*
 * Implements the global variant of duplicating an ABQ message. Positional arguments become a JSON
 * request for the ZxMobile duplicateABQMessage action, with the message class fixed to GLOBAL. The
 * request is sent to the host and the formatted reply is printed. The command sits under
 * DuplicateABQMessage, whose own parent supplies the module command name used in the usage text.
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

public class DuplicateGlobalABQMessage extends ZxCommand {

  public DuplicateGlobalABQMessage(DuplicateABQMessage duplicateAbqMessage) {
    super(duplicateAbqMessage);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Argument order is type, source locale, target locale, and each value goes into the request
    // under the key given as the second constructor argument, so 'blocked en_US en_UK' yields
    // abqMessageType=blocked, localeFrom=en_US, localeTo=en_UK.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("type", "abqMessageType", true, String.class)
            .setExample("blocked|quarantined"),
        new ZxCLIParameter("locale_from", "localeFrom", true, String.class)
            .setExample("default|a valid locale"),
        new ZxCLIParameter("locale_to", "localeTo", true, String.class)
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
    return "Duplicate a global abq message";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite " + getParentCommand().getParentCommand().getCommandName() +
      " duplicateABQMessage global blocked en_US en_UK";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "duplicateABQMessage");
    // Fixed to GLOBAL before parsing; no schema entry writes abqMessageClass, so the arguments
    // cannot change it.
    request.put("abqMessageClass", ABQMessage.Class.GLOBAL.name());
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }
}
