/*
 * Describes the SAML "delete" subcommand by supplying its name, a schema with a required domain
 * and key, and a request hook that adds the caller's working directory. The superclass handles
 * running the command.
 */
package com.jalretia.modules.auth.cli.saml;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.SamlCommand;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.zxcli.ZxCLIParameter;

public class DeleteSamlCommand extends SubCommand<SamlCommand> {

  public static final String COMMAND_NAME = "delete";
  public static final String PARAM_KEY = "key";
  public static final String PARAM_DOMAIN = "domain";

  public DeleteSamlCommand(final SamlCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "Delete from saml configuration the given key";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Both parameters are required; the examples show a domain and a dotted configuration key.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(PARAM_DOMAIN, PARAM_DOMAIN, true, String.class)
        .setExample("example.com"),
      new ZxCLIParameter(PARAM_KEY, PARAM_KEY, true,
        String.class).setExample("organization.name")
    };
  }

  @Override
  protected JSONObject customizeRequest(final JSONObject request) {
    // Adds the CLI process's current directory, taken from the standard user.dir property, to the
    // request before it is sent.
    request.put("workingDir", System.getProperty("user.dir"));
    return request;
  }
}
