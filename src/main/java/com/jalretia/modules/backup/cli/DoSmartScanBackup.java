/*
 * Defines the doSmartScan backup command with its own exec. The request carries the fixed action
 * doSmartScan and a canBeFirstScan flag, and the parser adds the user's arguments to it. exec then
 * prints the formatted reply and monitors the scan's progress with the template below. The
 * operation name SmartScan and isProgressSupported returning true support that monitoring.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxEmail;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoSmartScanBackup extends ZxBackupCommand {

  public DoSmartScanBackup(ZxCommand parent) { super(parent); }

  @Override
  public String getCommandOperationName() {
    return "SmartScan";
  }

  /**
   * Returns the specific schema that specifies the parameters used in the command
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    // action is the only required parameter and is sent under the key command, with start as its
    // example. remote_metadata_upload and create_fake_blob default to false. read_error_threshold,
    // deep and notifications have no default.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("action", "command", true, String.class)
        .setExample("start"),
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
      new ZxCLIParameter("read_error_threshold", "readErrorThreshold", false, Integer.class),
      new ZxCLIParameter("deep", "isDeep", false, Boolean.class),
      new ZxCLIParameter("remote_metadata_upload", "remoteMetadataUpload", false, Boolean.class)
              .setDefaultValue("false"),
      new ZxCLIParameter("create_fake_blob", "createFakeBlob", false, Boolean.class)
              .setDefaultValue("false"),
    };
  }
  
  @Override
  public String getCommandName() {
    return "doSmartScan";
  }

  @Override
  public int exec(String[] args)
    throws Exception {
    JSONObject request = new JSONObject();

    request.put("module", "ZxBackup");
    request.put("action", "doSmartScan");
    // canBeFirstScan is always set to the string true before parsing. No schema entry maps to that
    // key.
    request.put("canBeFirstScan", "true");

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // The reply is used twice: it goes to the formatter for printing and to the progress monitor,
    // which follows the scan under the backup module.
    JSONObject info = getCommandExecutor().doRequest(request, getHost());

    String out = (new ZxResponseFormatter()).format(info, isJSONOutput());
    System.out.println(out);

    (new ZxOperationProgressMonitor(this)).monitorProgress("ZxBackup", info);
    // Returns 0 after monitoring ends. Errors propagate as the declared Exception.
    return 0;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup dosmartscan start notifications user1@example.com,user2@example.com\n" +
      "Performs a smart scan and sends notifications to user1@example.com and user2@example.com";
  }

  @Override
  public String getDescription() {
    return "Perform a Smart Scan";
  }

  @Override
  public String getProgressTemplate() {
    // The same text as the raw restore template: accounts checked against the total of active
    // backed-up accounts, then updated, new and unique item counters.
    return " -- \n Account scanned:                  ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n Account updated/new:              ${0,numUpAccounts}/${0,numNewAccounts}\n Item scanned:                     ${0,numCheckedItems}\n Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n";
  }

  @Override
  public boolean isProgressSupported() {
      return true;
  }
}
