/*
 * Defines the command that removes account loggers. It takes a single id argument and runs through
 * the exec it inherits.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;

public class DoRemoveLogger extends ZxMobileCommand {

  public DoRemoveLogger(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The single argument is a multiple choice: either a logger id such as 5 or the literal
    // all_loggers. It is stored under the request key id.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("logger_id", "id", true, ZxMultipleChoice.class)
            .setExample("logger_id|\"all_loggers\"")
    };
  }

  @Override
  public String getDescription() {
    return "Removes an account logger";
  }

  @Override
  public String getCommandName() {
    return "doRemoveLogger";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite mobile doremovelogger 5\nRemoves the account logger with ID = 5";
  }
}
