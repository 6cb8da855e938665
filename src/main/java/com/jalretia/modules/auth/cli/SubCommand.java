/*
 * Base for leaf commands that send one request to the server and print the reply. exec builds a
 * JSON request holding the module name, the parent's command name as action and this command's
 * name as request. It lets subclasses adjust that request, applies the parsed arguments by the
 * schema, sends it to the host, prints the formatted result, then monitors progress.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.AuthDateFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.parsing.ZxParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public abstract class SubCommand<T extends ZxCommand> extends ZxCommand {

  public static final String MODULE = "module";
  public static final String ACTION = "action";
  public static final String REQUEST = "request";

  public SubCommand(T parent) {
    super(parent);
  }

  /**
   * Final, so every subcommand reports its parent's module name.
   */
  @Override
  public final String getModuleName() {
    return getParentCommand().getModuleName();
  }

  @Override
  public String getPAPIRequestName() {
    return getParentCommand().getCommandName();
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put(MODULE, getModuleName());
    request.put(ACTION, getParentCommand().getCommandName());
    request.put(REQUEST, getCommandName());
    // The schema is applied after this hook, to whatever object the hook returns.
    request = customizeRequest(request);

    ZxCLIParameter[] schema = getSchema();
    getZxParser(schema).applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new AuthDateFormatter().format(info, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
    // Returns 0 whenever nothing throws; failures reach the caller as exceptions from exec.
    return 0;
  }

  protected ZxParser getZxParser(ZxCLIParameter[] schema) {
    return new ZxDefaultParser(schema);
  }

  protected JSONObject customizeRequest(JSONObject request) {
    return request;
  }
}
