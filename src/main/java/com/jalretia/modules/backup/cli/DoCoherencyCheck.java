package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxEmail;
import com.jalretia.zxcli.datatypes.ZxPath;

/**
 * Sends doCoherencyCheck to ZxBackup: the metadata and blobs of a backup store are checked, and
 * with fix true repaired.
 */
public class DoCoherencyCheck extends ZxBackupCommand {

  /**
   * What to do with a blob of the backup that is gzipped twice: leave it, report it, or report
   * and rewrite it gzipped once.
   */
  public enum FixDoubleGzipParameter {
    NONE,
    CHECK,
    FIX;

    public boolean check() {
      return this != NONE;
    }

    public boolean fix() {
      return this == FIX;
    }
  }

  public DoCoherencyCheck(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("backup_path", "backupPath", true, ZxPath.class),
      new ZxCLIParameter("accounts", "accounts", false, String[].class)
        .setDefaultValue("all"),
      new ZxCLIParameter("checkZimbra", "checkZimbra", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("fixBackup", "fixBackup", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("fixDoubleGzip", "fixDoubleGzip", false, String.class)
        .setExample("none|check|fix")
        .setDefaultValue("none"),
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
    };
  }

  @Override
  public String getCommandName() {
    return "doCoherencyCheck";
  }

  @Override
  public String getCommandOperationName() {
    return "CoherencyCheck";
  }

  @Override
  public String getDescription() {
    return "Check the coherency of the metadata and blobs of a backup";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doCoherencyCheck /opt/zimbra/backup/jalretia/ accounts john@example.com\n" +
      "Checks the backup of the account john@example.com";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
