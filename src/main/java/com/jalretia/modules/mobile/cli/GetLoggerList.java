/*
 * Declares the CLI command getAccountLoggers, which lists account loggers under a different server
 * action name.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;

public class GetLoggerList extends ZxMobileCommand {

  public GetLoggerList(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getUsageExample() {
    return "zxsuite mobile getAccountLoggers\n" +
      "Shows the account logger list";
  }
  @Override
  public String getDescription() {
    return "Returns informations about all account loggers";
  }

  @Override
  public String getCommandName() {
    return "getAccountLoggers";
  }

  /**
   * The action sent to the server is getLoggerList, not the CLI name getAccountLoggers.
   */
  @Override
  public String getPAPIRequestName() {
    return "getLoggerList";
  }
}
