/*
 * Defines the list subcommand under ContentExtractionEndpointCommand. It has no exec override: it
 * supplies the request name listContentExtractionEndpoints, a two-parameter schema, usage text and
 * a description.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class ListContentExtractionEndpointsCommand extends ZxCommand {


  public ListContentExtractionEndpointsCommand(
      ContentExtractionEndpointCommand contentExtractionEndpointCommand) {
    super(contentExtractionEndpointCommand);
  }

  /**
   * Both parameters have a false third argument. server is typed String and global is typed
   * Boolean; the usage text gives server a host name and global the value true.
   */
  @Override
  public ZxCLIParameter[] getSchema() {

    return new ZxCLIParameter[]{
        new ZxCLIParameter("server", "server", false, String.class),
        new ZxCLIParameter("global", "global", false, Boolean.class)
    };
  }

  @Override
  public String getModuleName() {
    return ModuleName.POWERSTORE.getModuleName();
  }

  @Override
  public String getCommandName() {
    return "list";
  }

  @Override
  public String getPAPIRequestName() {
    return "listContentExtractionEndpoints";
  }

  @Override
  public String getUsageExample() {
    // Each example line follows its caption, and the parameters are written as name-value pairs
    // after the list word.
    return "List tika endpoints for this mailbox store:\n"
        + "zxsuite powerstore Indexing content-extraction-tool list\n"
        + "List tika endpoints for mailbox store store1.example.com:\n"
        + "zxsuite powerstore Indexing content-extraction-tool list server store1.example.com\n"
        + "List tika endpoints for all mailbox stores that don't have any endpoint "
        + "specified:\n"
        + "zxsuite powerstore Indexing content-extraction-tool list global true";
  }

  @Override
  public String getDescription() {
    return "List available content extraction tools endpoints";
  }
}
