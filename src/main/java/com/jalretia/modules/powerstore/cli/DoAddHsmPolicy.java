/*
 * Sends a setHSMPolicy request to the ZxPowerstore module that adds one HSM policy, given as a
 * single quoted string. It prints the formatted response, then follows the operation's progress.
 * The request is built from fixed module and action fields plus the parsed hsmPolicy argument.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoAddHsmPolicy extends ZxPowerstoreCommand {

  public DoAddHsmPolicy(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
          new ZxCLIParameter("hsm_policy", "hsmPolicy", true, String.class)
        };
  }

  @Override
  public int exec(final String[] args) throws Exception {

    JSONObject request = new JSONObject();
    request.put("module", "ZxPowerstore");
    request.put("action", "setHSMPolicy");
    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // Set after the schema is applied, so policyToAdd is in the request whatever the parsed
    // arguments contain. It is the only field this command adds beyond the parsed policy.
    request.put("policyToAdd", "true");
    JSONObject info = getCommandExecutor().doRequest(request, getHost());

    // println adds its own line break after the appended one, so a blank line follows the
    // response.
    String out = new ZxResponseFormatter().format(info, isJSONOutput()) + "\n";
    System.out.println(out);

    new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", info);

    return 0;
  }

  @Override
  public String getDescription() {
    return "Add an additional policy to HSM.";
  }

  @Override
  public String getCommandName() {
    return "+setHsmPolicy";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite "
        + this.getParentCommand().getCommandName()
        + " +sethsmpolicy \"message, document:before:-2month\"\n"
        + "Adds a new HSM policy";
  }
}
