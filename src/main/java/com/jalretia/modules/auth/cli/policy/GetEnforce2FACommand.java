/*
 * "enforce2FA get": reads the 2FA enforcement of a COS or an account. Unlike the set branches it
 * sets no level itself; exec sends only module and action, and the level and target come from args
 * through the schema. The reply is printed and then monitored. The command word is "get" while the
 * action sent is "getEnforce2FA".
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
 * "enforce2FA get": sends "getEnforce2FA" for a COS or an account.
 */
public class GetEnforce2FACommand extends Enforce2FACommand {

  /**
   * The word typed after the parent command, returned by getCommandName.
   */
  public static final String GET = "get";
  /**
   * The action put in the request; it differs from the command word above.
   */
  public static final String ACTION = "getEnforce2FA";

  public GetEnforce2FACommand(Enforce2FACommand parent) {
    super(parent);
  }

  @Override
  public int exec(final String[] args) throws Exception {
    final JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    // No level is preset here: it comes from args, so the user must give it as the first argument.
    request.put("action", ACTION);

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // Any exception from parsing or the host call propagates out of exec; 0 comes only after
    // printing and monitoring.
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
    return 0;
  }

  @Override
  public String getDescription() {
    return "Get enforce 2FA of a cos or an account";
  }

  @Override
  public String getCommandName() {
    return GET;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // level is required and takes cos or account; cos and account are both optional, and which one
    // goes with the chosen level is up to the user.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(LEVEL_PARAMETER, LEVEL_PARAMETER, true, String.class)
        .setExample(COS_LEVEL + "|" + ACCOUNT_LEVEL),
      new ZxCLIParameter(COS_PARAMETER, COS_PARAMETER, false, String.class),
      new ZxCLIParameter(ACCOUNT_PARAMETER, ACCOUNT_PARAMETER, false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    return getCommandWithAllParentsAsString() + " account account user@example.com";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A leaf: no subcommands.
    return Collections.emptyList();
  }
}
