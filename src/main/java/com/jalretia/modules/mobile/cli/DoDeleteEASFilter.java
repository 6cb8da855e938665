/*
 * Defines the command that removes one EAS version filter by its numeric id. It adds only a schema
 * and help text, so running it goes through the exec inherited from ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoDeleteEASFilter extends ZxMobileCommand {

  public DoDeleteEASFilter(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The id is parsed as an Integer. The getAllEASFilters command named in the usage text lists
    // the ids that exist.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("id", "id", true, Integer.class)
    };
  }

  @Override
  public String getDescription() {
    return "Removes an EAS version filter";
  }

  @Override
  public String getCommandName() {
    return "doDeleteEASFilter";
  }

  @Override
  public String getUsageExample() {
    return 
"""
zxsuite mobile doDeleteEASFilter 2
Removes the filter with id = 2.
To show a list of the filters, use the
\tzxsuite mobile getAllEASFilters
command.
""";
  }
}
