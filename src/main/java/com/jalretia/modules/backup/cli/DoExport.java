/*
 * Defines the doExport CLI command, which asks the backup module to copy the server's live data
 * into a new backup store at a destination path. Domains and classes of service can filter what is
 * exported. Progress is supported, and the template names the counters the progress output shows.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxEmail;
import com.jalretia.zxcli.datatypes.ZxPath;

/**
 * Sends doExport to ZxBackup: the live data of the server, filtered by domain and COS, is
 * exported into a new backup store at the given path, then its progress is followed.
 */
public class DoExport extends ZxBackupCommand {

  public DoExport(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only the destination is required. Domains and COS default to "all". The read-error and space
    // thresholds have no default here, so they are sent only when given, and skip_items is false
    // unless set.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("destination_path", "dataPath", true, ZxPath.class),
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
      new ZxCLIParameter("domains", "domainList", false, String[].class)
        .setDefaultValue("all"),
      new ZxCLIParameter("cos", "cosList", false, String[].class)
        .setDefaultValue("all"),
      new ZxCLIParameter("read_error_threshold", "readErrorThreshold", false, Integer.class),
      new ZxCLIParameter("space_threshold", "spaceThreshold", false, Long.class),
      new ZxCLIParameter("skip_items", "skipItems", false, Boolean.class)
        .setDefaultValue("false"),
    };
  }

  @Override
  public String getCommandName() {
    return "doExport";
  }

  @Override
  public String getCommandOperationName() {
    // The operation name differs from the command word and is the name under which the running
    // export is reported.
    return "Export";
  }

  @Override
  public String getDescription() {
    return "Export the server's data into a backup store";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doExport /opt/zimbra/backup/export/ domains example.com\n" +
      "Exports the data of the domain example.com into /opt/zimbra/backup/export/";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getProgressTemplate() {
    // The placeholders name the account and item counters, such as numCheckedAccounts and
    // numNewItems, that are filled in while the export runs. Each holds a value before the comma,
    // as in ${0,numCheckedAccounts}.
    return " -- \n Account scanned:                  ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n Account updated/new:              ${0,numUpAccounts}/${0,numNewAccounts}\n Item scanned:                     ${0,numCheckedItems}\n Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n";
  }
}
