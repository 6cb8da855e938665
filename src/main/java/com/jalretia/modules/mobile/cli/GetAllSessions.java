/*
 * Declares the getAllSessions command; it overrides neither schema nor execution, so both come
 * from ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public class GetAllSessions extends ZxMobileCommand {

  public GetAllSessions(ZxCommand parent) {
    super(parent);
  }

  /**
   * Lets the caller choose the formatter for the reply; the one-argument form leaves that choice
   * to ZxMobileCommand.
   */
  public GetAllSessions(ZxCommand parent, com.jalretia.zxcli.format.ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public String getUsageExample() {
    return "zxsuite mobile getAllSessions\n" +
      "Returns informations about all stored mobile sessions";
  }
  @Override
  public String getDescription() {
    return "Returns informations about all stored mobile sessions";
  }

  @Override
  public String getCommandName() {
    return "getAllSessions";
  }
}
