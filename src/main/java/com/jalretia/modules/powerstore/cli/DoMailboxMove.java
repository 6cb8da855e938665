/*
 * Declares doMailboxMove for the powerstore module, which moves the mailboxes of accounts or
 * domains to a destination host in stages and reports progress. The class supplies a large
 * parameter schema and reuses the progress template of MailboxMoveOperation. Its description
 * points to doPurgeMailboxes for removing orphaned mailboxes. destinationHost is the one required
 * value, and the mailboxes to move come from accounts, domains or input_file.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.modules.powerstore.operations.MailboxMoveOperation;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxEmail;

public class DoMailboxMove extends ZxPowerstoreCommand {

  public DoMailboxMove(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // accounts and domains are both flagged with setToLowerCase(true). stages defaults to
    // blobs,account, and its example notes that data means blobs plus backup; threads defaults to
    // 1, and read_error_threshold has no default. blob_destination_volume defaults to
    // current_primary, with current_secondary or a number such as 6 as other choices.
    // drive_destination_volume defaults to same_as_blob, with drive_primary, drive_secondary or a
    // number such as 7 as other choices.
    return new ZxCLIParameter[] {
          new ZxCLIParameter("destinationHost", "destinationHost", true, String.class),
          new ZxCLIParameter("accounts", "accounts", false, String[].class)
              .setExample("john@example.com,smith@example.com")
              .setToLowerCase(true),
          new ZxCLIParameter("domains", "domains", false, String[].class)
              .setExample("example.com,test.com")
              .setToLowerCase(true),
          new ZxCLIParameter("input_file", "inputFile", false, String.class),
          new ZxCLIParameter("stages", "stages", false, String[].class)
              .setExample("blobs|backup|data|account data=blobs+backup")
              .setDefaultValue("blobs,account"),
          new ZxCLIParameter("compress", "compress", false, Boolean.class).setDefaultValue("true"),
          new ZxCLIParameter("checkDigest", "checkDigest", false, Boolean.class)
              .setDefaultValue("false")
              .setExample("if false skip digest calculation and check"),
          new ZxCLIParameter("overwrite", "overwrite", false, Boolean.class)
              .setDefaultValue("true"),
          new ZxCLIParameter("threads", "threads", false, Integer.class).setDefaultValue("1"),
          new ZxCLIParameter("hsm", "hsm", false, Boolean.class).setDefaultValue("false"),
          new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail.class),
          new ZxCLIParameter("ignore_partial", "ignorePartial", false, Boolean.class)
              .setDefaultValue("false"),
          new ZxCLIParameter("drop_network_backup", "dropNetworkBackup", false, Boolean.class)
              .setDefaultValue("false"),
          new ZxCLIParameter("read_error_threshold", "readErrorThreshold", false, Integer.class),
          new ZxCLIParameter("blob_destination_volume", "blobDestinationVolume", false, String.class)
              .setDefaultValue("current_primary")
              .setExample("current_primary|current_secondary|6"),
          new ZxCLIParameter("drive_destination_volume", "driveDestinationVolume", false, String.class)
              .setDefaultValue("same_as_blob")
              .setExample("drive_primary|drive_secondary|same_as_blob|7")
        };
  }

  @Override
  public String getCommandOperationName() {
    return "doMailboxMove";
  }


  @Override
  public String getUsageExample() {
    return "zxsuite "
        + this.getParentCommand().getCommandName()
        + " doMailboxMove mail2.example.com accounts john@example.com stages data,account\n"
        + "Move mailbox for account john@example.com to mail2.example.com host";
  }

  @Override
  public String getProgressTemplate() {
    // The template text is read from MailboxMoveOperation.sProgressTemplate rather than written
    // here, so changing it there also changes this command's progress display.
    return MailboxMoveOperation.sProgressTemplate;
  }

  @Override
  public String getCommandName() {
    return "doMailboxMove";
  }

  @Override
  public String getDescription() {
    // The purge hint builds its module part from ModuleName.POWERSTORE.getModuleCommandName(), not
    // from getParentCommand() as the usage example does.
    return "Perform a Mailbox Move on a single account or a domain. In order to remove orphaned mailboxes "
        + "you should run the command 'zxsuite " + ModuleName.POWERSTORE.getModuleCommandName()
        + " doPurgeMailboxes all ignore_retention true'.";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
