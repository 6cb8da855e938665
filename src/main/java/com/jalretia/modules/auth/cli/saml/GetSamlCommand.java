/*
 * Describes the SAML "get" subcommand. The domain is required; key and export_to are optional. The
 * description states that using "all" as the key returns every property. A request hook adds the
 * caller's working directory, and the superclass handles running the command.
 */
package com.jalretia.modules.auth.cli.saml;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.SamlCommand;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxPath;

public class GetSamlCommand extends SubCommand<SamlCommand> {

  public static final String PARAM_KEY = "key";
  public static final String PARAM_DOMAIN = "domain";
  public static final String PARAM_TARGET_FILE = "export_to";

  public static final String COMMAND_NAME = "get";

  public GetSamlCommand(final SamlCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "Get saml property by key, or get all saml properties (using as key 'all')";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only domain is required. export_to is typed as ZxPath, and its example is a relative path.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(PARAM_DOMAIN, PARAM_DOMAIN, true, String.class)
        .setExample("example.com"),
      new ZxCLIParameter(PARAM_KEY, PARAM_KEY, false,
        String.class).setExample("organization.name"),
      new ZxCLIParameter(PARAM_TARGET_FILE, PARAM_TARGET_FILE, false, ZxPath.class)
        .setExample("./saml-config.json")
    };
  }

  @Override
  protected JSONObject customizeRequest(final JSONObject request) {
    // Sends the CLI process's current directory, from user.dir, with the request, including when
    // export_to is given as a relative path such as ./saml-config.json.
    request.put("workingDir", System.getProperty("user.dir"));
    return request;
  }
}
