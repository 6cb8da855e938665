/*
 * Declares the doRestoreBlobs backup command purely through overrides: a parameter schema, help
 * strings, an operation name and a progress template. Execution is left to the inherited
 * ZxBackupCommand behaviour. Unlike its siblings here, its constructor takes a BackupCommand as
 * parent.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoRestoreBlobs extends ZxBackupCommand {
  public DoRestoreBlobs(BackupCommand backupCommand) {
    super(backupCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // volume_id is the only required parameter. dryrun defaults to true, so by default the run is
    // a dry run, as in the first usage example. items takes one of the three values in its example
    // and defaults to all. blobs_archive has neither a default nor an example, and backup_path
    // defaults to an empty string.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("volume_id", "volumeId", true, String.class),
      new ZxCLIParameter("backup_path", "backupPath", false, String.class)
        .setDefaultValue(""),
      new ZxCLIParameter("dryrun", "dryrun", false, Boolean.class)
        .setDefaultValue("true"),
      new ZxCLIParameter("threads", "threads", false, Integer.class)
        .setDefaultValue("4"),
      new ZxCLIParameter("items", "items", false, String.class)
        .setExample("zimbra|drive|all")
        .setDefaultValue("all"),
      new ZxCLIParameter("blobs_archive", "blobsArchive", false, String.class)
    };
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doRestoreBlobs 1 dryrun true\n" +
      "Run a restore blob operation on volume 1 without actually restoring data.\n" +
      "zxsuite backup doRestoreBlobs 3 dryrun false compress false\n";
  }

  @Override
  public String getCommandOperationName() {
    // This operation name is separate from the command name doRestoreBlobs below; it is what
    // getCommandOperationName reports for this command.
    return "RestoreBlobs";
  }

  @Override
  public String getCommandName() {
    return "doRestoreBlobs";
  }

  @Override
  public String getDescription() {
    return "Start a restore blobs operation which tries to restore broken zimbra blobs";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getProgressTemplate() {
    // Counters are listed separately for the two blob families that the items parameter selects,
    // followed by one overall restored total. Each placeholder names a key in the operation's
    // progress data, for example checkedDriveBlobs.
    return " -- \n" +
      "Total zimbra blobs volume fixed: ${0,fixedZimbraVolume}\n" +
      "Total zimbra blobs checked: ${0,checkedZimbraBlobs}\n" +
      "Total zimbra broken blobs: ${0,brokenZimbraBlobs}\n" +
      "Total zimbra restorable blobs: ${0,restorableZimbraBlobs}\n" +
      "Total zimbra unrestorable blobs: ${0,unrestorableZimbraBlobs}\n" +
      "Total zimbra failed blob restores: ${0,failedZimbraRestore}\n" +
      "Total drive blobs volume fixed: ${0,fixedDriveVolume}\n" +
      "Total drive blobs checked: ${0,checkedDriveBlobs}\n" +
      "Total drive broken blobs: ${0,brokenDriveBlobs}\n" +
      "Total drive restorable blobs: ${0,restorableDriveBlobs}\n" +
      "Total drive unrestorable blobs: ${0,unrestorableDriveBlobs}\n" +
      "Total drive failed blob restores: ${0,failedDriveRestore}\n" +
      "Total restored blob: ${0,restoredBlobs}\n";
  }
}
