/*
 * Describes the SAML "import" subcommand, which replaces a domain's configuration using a file or
 * a url. It swaps in a different parser for its schema and adds the caller's working directory to
 * the request. The superclass handles running the command.
 */
package com.jalretia.modules.auth.cli.saml;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.cli.SamlCommand;
import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxPath;
import com.jalretia.zxcli.parsing.AtLeastOneOptionalParametersParser;
import com.jalretia.zxcli.parsing.ZxParser;

public class ImportSamlCommand extends SubCommand<SamlCommand> {

  public static final String COMMAND_NAME = "import";

  public ImportSamlCommand(final SamlCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "Replace current saml configuration with the one specified by file or url parameter";
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only domain is required. file, url and allow_unsecure are optional, and allow_unsecure is
    // sent under the key allowUnsecure with a default of "false".
    return new ZxCLIParameter[]{
      new ZxCLIParameter("domain", "domain", true, String.class)
        .setExample("example.com"),
      new ZxCLIParameter("file", "file", false, ZxPath.class).setExample("./saml-config.json"),
      new ZxCLIParameter("url", "url", false, String.class)
        .setExample("http://domain/sso/saml/"),
      new ZxCLIParameter("allow_unsecure", "allowUnsecure", false, Boolean.class)
        .setDefaultValue("false"),
    };
  }

  @Override
  protected ZxParser getZxParser(final ZxCLIParameter[] schema) {
    return new AtLeastOneOptionalParametersParser(schema);
  }

  @Override
  protected JSONObject customizeRequest(final JSONObject request) {
    // Adds the current directory from user.dir, which goes with the request alongside a file path
    // such as ./saml-config.json.
    request.put("workingDir", System.getProperty("user.dir"));
    return request;
  }
}
