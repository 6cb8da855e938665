/*
 * Sends the admin module a request that grants a user delegated rights on a domain, prints the
 * formatted response and then follows the started operation. exec puts the fixed request keys
 * first, then has the parser add the values described by the argument schema. It sends the request
 * through the command executor to getHost() and hands the response to a progress monitor. The add,
 * modify and remove commands all send the "doEditDelegationSettings" action; only the mode value
 * tells them apart.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.admin.papi.DoEditDelegationSettingsHandler;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

/**
 * Add a delegated user admin
 * <p>
 */
public class DoAddDelegationSettings extends ZxAdminCommand {



  /**
   * Here the parent of this command must be passed.
   *
   * @param parent The parent of this command
   */
  public DoAddDelegationSettings(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {

    // account and domain are required and lowercased. The optional fields have defaults: viewMail
    // and editFeatures "false", and adminQuota "-1". The usage text below documents -1 as no right
    // to grant quotas, "0" as unlimited and a size such as "10gb" as a per-user cap.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("account", "account", true, String.class).setToLowerCase(true),
      new ZxCLIParameter("domain", "domain", true, String.class).setToLowerCase(true),
      new ZxCLIParameter("viewMail", "viewMail", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("editFeatures", "editFeatures", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("adminQuota", "adminQuota", false, String.class)
        .setDefaultValue("-1"), };
  }

  @Override
  public int exec(String[] args) throws Exception {

    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "doEditDelegationSettings");
    // This Mode constant is what selects adding on the shared edit action.
    request.put("mode", DoEditDelegationSettingsHandler.Mode.ZxDoAddDelegationSettings);
    request.put("message", true);
    // requestIp is set to the loopback literal and is not taken from the caller.
    request.put("requestIp", "127.0.0.1");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxAdmin", info);
    // The exit code is 0 whenever no exception is thrown; the content of the response does not
    // change it.
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doAddDelegationSettings";
  }

  @Override
  public String getDescription() {
    return "Adds a delegation privilege for a user on a domain";
  }

  @Override
  public String getUsageExample() {
    return ("\n" +
    "zxsuite admin doAddDelegationSettings john@example.com example.com viewMail true adminQuota -1\n" +
    "Adds John as delegated administrator of domain example.com, with the right to view user mail on such domain and\n" +
    "no right to grand quotas to users.\n" +
    "\n" +
    "zxsuite admin doAddDelegationSettings john@example.com example.com adminQuota 0\n" +
    "Adds John as delegated administrator of domain example.com, with the right to assign unlimited quotas to users.\n" +
    "\n" +
    "zxsuite admin doAddDelegationSettings john@example.com example.com adminQuota 10gb\n" +
    "Adds John as delegated administrator of domain example.com, with the right to assign quotas up to 10gb to each user.\n" +
    "\n");
  }
}
