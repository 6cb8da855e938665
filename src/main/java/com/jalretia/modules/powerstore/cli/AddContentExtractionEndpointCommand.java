/*
 * Defines the add leaf under the content-extraction-tool command of the powerstore module, mapping
 * the CLI call to the request name addContentExtractionEndpoint. It supplies only metadata: the
 * parameter schema, the command names and the help text. The endpoint URL is required, while
 * server and global narrow or widen which mailbox stores receive it.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class AddContentExtractionEndpointCommand extends ZxCommand {
  public AddContentExtractionEndpointCommand(final ContentExtractionEndpointCommand command) {
    super(command);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only endpoint is required, and the examples pass it without a keyword. server names one
    // mailbox store, and global true targets every store that has no endpoint set yet.
    return new ZxCLIParameter[] {
          new ZxCLIParameter("endpoint", "endpoint", true, String.class),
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
    return "add";
  }

  @Override
  public String getPAPIRequestName() {
    return "addContentExtractionEndpoint";
  }

  @Override
  public String getUsageExample() {
    final String eol = "\n";
    return String.format(
        "Add tika endpoint for this mailbox store:%szxsuite powerstore Indexing content-extraction-tool add http://tika-server.example.com:9998/tika%s"
            + "Add tika endpoint for mailbox store store1.example.com:%szxsuite powerstore Indexing content-extraction-tool add http://tika-server.example.com:9998/tika server store1.example.com%s"
            + "Add tika endpoint for all mailbox stores (applies only to mailbox stores that don't have any endpoint specified):%s"
            + "zxsuite powerstore Indexing content-extraction-tool add http://tika-server.example.com:9998/tika global true",
        eol, eol, eol, eol, eol);
  }

  @Override
  public String getDescription() {
    return "Add content extraction tool endpoints";
  }
}
