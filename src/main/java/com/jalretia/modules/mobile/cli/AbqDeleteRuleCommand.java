/*
 * Asks the server to delete an ABQ rule identified by its regular expression, optionally within
 * one domain, and prints the reply. The static COMMAND string is both the request action and the
 * command name, so the two always match.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqDeleteRuleCommand extends ZxCommand {

  /**
   * The field is not final, so assigning it would rename the command and change the action at the
   * same moment.
   */
  public static String COMMAND = "deleteRule";

  public AbqDeleteRuleCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
        new ZxCLIParameter("regex", "regex", true, String.class),
        new ZxCLIParameter("domain", "domain", false, String.class).setExample("Domain name|id")
    };
  }

  @Override
  public int exec(String[] args) throws ZxError {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", COMMAND);
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);

    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    System.out.println(new ZxResponseFormatter().format(info, this.isJSONOutput()));
    return 0;
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Delete ABQ rule.";
  }

  @Override
  public String getUsageExample() {
    // Appends a quoted regex to the full parent path, then the optional domain written as the word
    // domain followed by its value.
    return getCommandWithAllParentsAsString() + " \"android.*\" domain example.com";
  }
}
