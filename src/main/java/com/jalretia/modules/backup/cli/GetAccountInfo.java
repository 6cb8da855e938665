/*
 * Declares the getAccountInfo backup command, which takes one required account plus an optional
 * backup path, date selector and stats flag, with execution inherited. The usage example shows the
 * account given either by name or by id.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccount;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.datatypes.ZxPath;

  public class GetAccountInfo extends ZxBackupCommand {

    public GetAccountInfo(ZxCommand parent) {
      super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
      // Request keys match the parameter names here. date is a multiple-choice value defaulting to
      // most_recent; the other choices are a quoted timestamp, least_recent or all. backupstats
      // defaults to false and backup_path to an empty path.
      return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "account", true, ZxAccount.class),
        new ZxCLIParameter("backup_path", "backup_path", false, ZxPath.class)
          .setDefaultValue(""),
        new ZxCLIParameter("date", "date", false, ZxMultipleChoice.class)
          .setDefaultValue("most_recent")
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|most_recent|least_recent|all"),
        new ZxCLIParameter("backupstats", "backupstats", false, Boolean.class)
          .setDefaultValue("false"),
      };
    }

    @Override
    public String getUsageExample() {
      return "zxsuite backup getAccountInfo john@example.com\n" +
        "Displays info about the account john@example.com\n\n" +
        "zxsuite backup getAccountInfo 04b4bfbe-6675-43eb-b5ea-098b4681869e\n" +
        "Displays info for the account with id 04b4bfbe-6675-43eb-b5ea-098b4681869e";
    }

    @Override
    public String getCommandName() {
      return "getAccountInfo";
    }

    @Override
    public String getDescription() {
      return "Shows an account's information";
    }
  }
