/*
 * Lists ABQ rules with a listRules request, optionally for a single domain, and prints the reply.
 * The static COMMAND string is both the action and the command name.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxDomain;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqListRulesCommand extends ZxCommand {
  public static String COMMAND = "listRules";

  public AbqListRulesCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
        new ZxCLIParameter("domain", "domain", false, ZxDomain.class)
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
    return "List ABQ rules.";
  }
}
