/*
 * Changes an existing delegation of a user on a domain through the admin module, prints the
 * formatted response and then follows the resulting operation. It takes the same request path as
 * the add and remove commands and sends the same "doEditDelegationSettings" action; the mode
 * constant in the request selects modification. Its CLI name is also doEditDelegationSettings,
 * which matches the server action rather than the class name.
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
 * Edit existing delegation authorization
 * <p>
 */
public class DoModifyDelegationSettings extends ZxAdminCommand {



  /**
   * Here the parent of this command must be passed.
   *
   * @param parent The parent of this command
   */
  public DoModifyDelegationSettings(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {

    // Unlike the add command, viewMail, editFeatures and adminQuota have no default values here,
    // so this schema supplies nothing for an option left off the command line. adminQuota takes
    // the same -1, 0 or size forms shown in the usage text.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("account", "account", true, String.class).setToLowerCase(true),
      new ZxCLIParameter("domain", "domain", true, String.class).setToLowerCase(true),
      new ZxCLIParameter("viewMail", "viewMail", false, Boolean.class),
      new ZxCLIParameter("editFeatures", "editFeatures", false, Boolean.class),
      new ZxCLIParameter("adminQuota", "adminQuota", false, String.class), };
  }

  @Override
  public int exec(String[] args) throws Exception {

    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "doEditDelegationSettings");
    request.put("mode", DoEditDelegationSettingsHandler.Mode.ZxDoModifyDelegationSettings);
    request.put("message", true);
    // The fixed keys are put before applySchema runs, so the parser receives a request that
    // already names the module, the action and the mode.
    request.put("requestIp", "127.0.0.1");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxAdmin", info);
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doEditDelegationSettings";
  }

  @Override
  public String getDescription() {
    return "Edits the delegation privileges for a user on a domain";
  }

  @Override
  public String getUsageExample() {
    return ("\n" +
    "zxsuite admin doEditDelegationSettings john@example.com example.com viewMail true adminQuota -1\n" +
    "Edits John's delegation rights for domain example.com, with the right to view user mail on such domain and\n" +
    "no right to grand quotas to users.\n" +
    "\n" +
    "zxsuite admin doEditDelegationSettings john@example.com example.com adminQuota 0\n" +
    "Edits John's delegation rights for domain example.com, with the right to assign unlimited quotas to users.\n" +
    "\n" +
    "zxsuite admin doEditDelegationSettings john@example.com example.com adminQuota 10gb\n" +
    "Edits John's delegation rights for domain example.com, with the right to assign quotas up to 10gb to each user.\n" +
    "\n");
  }

}
