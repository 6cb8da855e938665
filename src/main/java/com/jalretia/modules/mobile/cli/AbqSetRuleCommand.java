/*
 * Adds an ABQ rule that pairs a regular expression with a status and an order, optionally within
 * one domain, and prints the reply. The four public name constants serve as both parameter names
 * in getSchema, and COMMAND serves as both the request action and the command name.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqSetRuleCommand extends ZxCommand {

  public static final String REGEX = "regex";
  public static final String STATUS = "status";
  public static final String ORDER = "order";
  public static final String DOMAIN = "domain";

  public static String COMMAND = "setRule";

  public AbqSetRuleCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
        new ZxCLIParameter(REGEX, REGEX, true, String.class),
        new ZxCLIParameter(STATUS, STATUS, true, String.class).setExample("Allowed|Blocked|Quarantined"),
        new ZxCLIParameter(ORDER, ORDER, true, Long.class),
        new ZxCLIParameter(DOMAIN, DOMAIN, false, String.class).setExample("Domain name|id")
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
    return "Add ABQ rule.";
  }

  @Override
  public String getUsageExample() {
    // With the suffix "android.*" Blocked 10 domain example.com, regex is android.*, status is
    // Blocked and order is 10, followed by the optional domain.
    return getCommandWithAllParentsAsString() + " \"android.*\" Blocked 10 domain example.com";
  }
}
