/*
 * Defines the command that changes the order in which EAS filters are applied by moving one filter
 * to a new position. It has no exec of its own and relies on the one it inherits.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoMoveEASFilter extends ZxMobileCommand {

  public DoMoveEASFilter(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both values are required integers, read in order as source and target, so the arguments 0 5
    // move filter 0 to position 5.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("from", "from", true, Integer.class),
        new ZxCLIParameter("to", "to", true, Integer.class)
    };
  }

  @Override
  public String getCommandName() {
    return "doMoveEASFilter";
  }

  @Override
  public String getDescription() {
    return "Change the apply order of EAS filter.";
  }

  @Override
  public String getUsageExample() {
    return 
"""
zxsuite mobile doMoveEASFilter 0 5
Moves the filter with id = 0 to the position 5.
To show a list of the filters, use the
\tzxsuite mobile getAllEASFilters
command.
""";
  }
}
