/*
 * Defines the doRawRestore backup command with its own exec, which builds a JSON request for the
 * backup module, sends it to the host, prints the formatted reply and then follows the started
 * operation's progress. The schema below supplies the parsed arguments. The progress template,
 * with isProgressSupported returning true, feeds the progress monitor. The usage example and
 * description feed help output.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxEmail;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoRawRestore extends ZxBackupCommand {

  public DoRawRestore(ZxCommand parent) { super(parent); }

  @Override
  public String getCommandOperationName() {
    return "SmartScan";
  }

  /**
   * Returns the specific schema that specifies the parameters used in the command
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    // Each entry maps a command-line name to the request key the server reads, so source_path is
    // sent as backupPath. Only source_path has the required flag set. Five of the optional
    // parameters carry defaults, for example threads at 4 and domains at all, while notifications
    // has none.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("source_path", "backupPath", true, String.class),
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
      new ZxCLIParameter("skipProvisioning", "skipProvisioning", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("deleteWhenConflict", "deleteWhenConflict", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("skipVolumes", "skipVolumes", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("domains", "domains", false, String[].class)
        .setDefaultValue("all"),
      new ZxCLIParameter("threads", "threads", false, Integer.class)
        .setDefaultValue("4"),
    };
  }
  
  @Override
  public String getCommandName() {
    return "doRawRestore";
  }

  @Override
  public int exec(String[] args)
    throws Exception {
    // Module and action are fixed on the request first; the parser then adds the user's arguments
    // to this same object.
    JSONObject request = new JSONObject();

    request.put("module", "ZxBackup");
    request.put("action", "doRawRestore");

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // The request goes to the host from getHost through the inherited command executor. The
    // returned JSON is used twice: it is printed, and it is handed to the progress monitor.
    JSONObject info = getCommandExecutor().doRequest(request, getHost());

    // isJSONOutput chooses between raw JSON and the formatter's human-readable rendering of the
    // reply.
    String out = (new ZxResponseFormatter()).format(info, isJSONOutput());
    System.out.println(out);

    (new ZxOperationProgressMonitor(this)).monitorProgress("ZxBackup", info);
    // Returns 0 once monitoring ends. Parsing or request failures surface as the thrown Exception,
    // not as a non-zero code.
    return 0;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doRawRestore /my/backup/path notifications user1@example.com,user2@example.com skipProvisioning false deleteWhenConflict false skipVolumes true\n" +
      "Performs raw restore without provisioning nor deleting a mailbox when id are conflicting, nor restoring volumes and sends notifications to user1@example.com and user2@example.com\n" +
      "The raw restore operation does not perform blob restore, use doRestoreBlobs when needed.";
  }

  @Override
  public String getDescription() {
    return "Perform a raw restore [BETA]";
  }

  @Override
  public String getProgressTemplate() {
    // Each ${...} placeholder names a counter key from the operation's progress data, for example
    // numCheckedAccounts. The lines show accounts checked against active backed-up accounts, then
    // account and item counters.
    return " -- \n Account scanned:                  ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n Account updated/new:              ${0,numUpAccounts}/${0,numNewAccounts}\n Item scanned:                     ${0,numCheckedItems}\n Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n";
  }

  @Override
  public boolean isProgressSupported() {
      return true;
  }
}
