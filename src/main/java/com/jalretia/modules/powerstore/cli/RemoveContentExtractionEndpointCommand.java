/*
 * Defines the remove subcommand under ContentExtractionEndpointCommand. It has no exec override:
 * it supplies the request name removeContentExtractionEndpoint, a three-parameter schema, usage
 * text and a description, much like the list command but with an endpoint to name.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class RemoveContentExtractionEndpointCommand extends ZxCommand {


  public RemoveContentExtractionEndpointCommand(
      ContentExtractionEndpointCommand contentExtractionEndpointCommand) {
    super(contentExtractionEndpointCommand);
  }

  /**
   * endpoint is the only parameter with a true third argument. server and global repeat the
   * scoping parameters of the list command.
   */
  @Override
  public ZxCLIParameter[] getSchema() {

    return new ZxCLIParameter[]{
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
    return "remove";
  }

  @Override
  public String getPAPIRequestName() {
    return "removeContentExtractionEndpoint";
  }

  @Override
  public String getUsageExample() {
    // In every example the endpoint URL is written directly after remove without its parameter
    // name. server and global, when present, follow it as name-value pairs.
    return "Remove tika endpoint for this mailbox store:\n"
        + "zxsuite powerstore Indexing content-extraction-tool remove "
        + "http://tika-server.example.com:9998/tika\n"
        + "Remove tika endpoint for mailbox store store1.example.com:\n"
        + "zxsuite powerstore Indexing content-extraction-tool remove "
        + "http://tika-server.example.com:9998/tika server store1.example.com\n"
        + "Remove tika endpoint used by all mailbox stores that don't have any endpoint "
        + "specified:\n"
        + "zxsuite powerstore Indexing content-extraction-tool remove "
        + "http://tika-server.example.com:9998/tika global true";
  }


  @Override
  public String getDescription() {
    return "Remove content extraction tool endpoint";
  }
}
