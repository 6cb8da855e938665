/*
 * Describes the SAML "update" subcommand, which sets one configuration key for a domain. All three
 * parameters are required, and a request hook adds the caller's working directory. The superclass
 * handles running the command.
 */
package com.jalretia.modules.auth.cli.saml;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.SamlCommand;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.zxcli.ZxCLIParameter;

public class UpdateSamlCommand extends SubCommand<SamlCommand> {

  public static final String COMMAND_NAME = "update";

  public UpdateSamlCommand(final SamlCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "Update saml configuration by key";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // domain, key and value are all required Strings. For example, key organization.name with the
    // value Jalretia.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("domain", "domain", true, String.class)
        .setExample("example.com"),
      new ZxCLIParameter("key", "key", true, String.class)
        .setExample("organization.name"),
      new ZxCLIParameter("value", "value", true,
        String.class)
        .setExample("Jalretia")
    };
  }

  @Override
  protected JSONObject customizeRequest(final JSONObject request) {
    // Adds the CLI process's current directory, from user.dir, to the request in the same way as
    // the other SAML subcommands.
    request.put("workingDir", System.getProperty("user.dir"));
    return request;
  }
}
