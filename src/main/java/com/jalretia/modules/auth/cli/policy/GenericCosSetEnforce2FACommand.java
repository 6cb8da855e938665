/*
 * The COS branch of "enforce2FA set". It follows the same steps as the account branch: a request
 * with module, action and a fixed COS level, then the parsed arguments, the host call, printing
 * the reply and progress monitoring. The command name is the COS level constant itself.
 */
package com.jalretia.modules.auth.cli.policy;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.Enforce2FACommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Collections;
import java.util.List;

/**
 * "enforce2FA set cos": sends "setEnforce2FA" at cos level.
 */
public class GenericCosSetEnforce2FACommand extends Enforce2FACommand {

  public GenericCosSetEnforce2FACommand(final SetEnforce2FACommand parent) {
    super(parent);
  }

  @Override
  public int exec(final String[] args) throws Exception {
    // Module, action and level are set before parsing; applySchema then adds cos and value from
    // args.
    final JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    request.put("action", SetEnforce2FACommand.ACTION);
    // The level comes from the chosen subcommand rather than from args, so "set cos" always sends
    // COS_LEVEL.
    request.put(LEVEL_PARAMETER, COS_LEVEL);

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // Any exception from parsing or the host call propagates out of exec; 0 is returned only once
    // the reply has been printed and monitored.
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    // Monitors the operation with the module name used in the request.
    new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
    return 0;
  }

  @Override
  public String getDescription() {
    return "Set enforce 2FA of the web client for a cos";
  }

  @Override
  public String getCommandName() {
    // Matches the level sent in exec, so the typed word and the request agree.
    return COS_LEVEL;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both required: the COS name, then value as an Integer with the Policy2FA example in the
    // help.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(COS_PARAMETER, COS_PARAMETER, true, String.class),
      new ZxCLIParameter(VALUE_PARAMETER, VALUE_PARAMETER, true, Integer.class)
        .setExample(Policy2FA.getCommandExample())
    };
  }

  @Override
  public String getUsageExample() {
    // Traced: default fills cos and 1 fills value.
    return getCommandWithAllParentsAsString() + " default 1";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A leaf: no further subcommands.
    return Collections.emptyList();
  }
}
