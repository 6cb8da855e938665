/*
 * Declares doCheckBlobs for the powerstore module, which starts a BLOB coherency check over
 * volumes and mailboxes and reports its progress. The class supplies the parameter schema, a
 * progress template, the operation name CheckBlobs and a multi-line usage text. Options switch on
 * extra work: digest checks, digest fixes, trace logging of correct items, and removal of database
 * entries whose blob file is missing.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoCheckBlobs extends ZxPowerstoreCommand {

  public DoCheckBlobs(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The first positional value, start in every example, fills the required action parameter,
    // which is sent under the key command. Volume names are taken as a string list and mailbox IDs
    // as integers, for example 2,9,27; the first usage example gives neither and checks all
    // message volumes. missing_blobs_crosscheck defaults to true and is sent as searchAllVolumes,
    // so other volumes are searched unless it is set to false. items chooses zimbra, drive or all,
    // with all as the default.
    return new ZxCLIParameter[] {
          new ZxCLIParameter("action", "command", true, String.class).setExample("start"),
          new ZxCLIParameter("volumes", "volumeNames", false, String[].class)
              .setExample("message1,hsm"),
          new ZxCLIParameter("mailbox_ids", "mailboxIDs", false, Integer[].class).setExample("2,9,27"),
          new ZxCLIParameter("missing_blobs_crosscheck", "searchAllVolumes", false, Boolean.class)
              .setDefaultValue("true"),
          new ZxCLIParameter("traced", "traceLog", false, Boolean.class).setDefaultValue("false"),
          new ZxCLIParameter(
                  "fix_incorrect_compressed_digests", "fixDigest", false, Boolean.class)
              .setDefaultValue("false"),
          new ZxCLIParameter(
                  "missing_blob_delete_item", "missing_blob_delete_item", false, Boolean.class)
              .setDefaultValue("false"),
          new ZxCLIParameter("check_digests", "checkDigests", false, Boolean.class)
              .setDefaultValue("false"),
          new ZxCLIParameter("items", "items", false, String.class)
              .setExample("zimbra|drive|all")
              .setDefaultValue("all")
        };
  }

  @Override
  public String getProgressTemplate() {
    // Each ${0,key} placeholder names a key of the progress data. Volumes and mailboxes appear as
    // done/total pairs, so 2 of 5 volumes reads 2/5, and the rest appear as single counts. The
    // Drive lines repeat the mail-item counters for Drive blobs.
    return " -- \n"
        + " Checked Volumes:                ${0,numCheckedVolumes}/${0,numTotalVolumes}\n"
        + " Checked Mailboxes:              ${0,numCheckedMailbox}/${0,numTotalMailboxes}\n"
        + " Checked Items:                  ${0,numCheckedItems}\n"
        + " Checked Blobs:                  ${0,numCheckedBlobs}\n"
        + " Correct Items:                  ${0,numCorrectItems}\n"
        + " Missing Blobs:                  ${0,numMissingBlobs}\n"
        + " Unexpected Blobs:               ${0,numUnexpectedBlobs}\n"
        + " Unknown Files:                  ${0,numUnknownFiles}\n"
        + " Blobs with wrong digest:        ${0,numWrongDigestBlobs}\n"
        + " Blobs compressed twice:         ${0,doubleCompressionBlobs}\n"
        + " Blobs on deleted volumes:       ${0,numBlobsOnDeletedVolumes}\n"
        + " Incorrect digests fixed:        ${0,incorrectDigestsFixed}\n"
        + " Missing blobs DB fixed:         ${0,numMissingBlobsDBFixed}\n"
        + " Checked Drive Blobs:            ${0,numCheckedDriveBlobs}\n"
        + " Correct Drive Items:            ${0,numCorrectDriveItems}\n"
        + " Missing Drive Blobs:            ${0,numMissingDriveBlobs}\n"
        + " Unexpected Drive Blobs:         ${0,numUnexpectedDriveBlobs}\n"
        + " Drive Blobs with wrong digest:  ${0,numWrongDigestDriveBlobs}\n"
        + " Drive Blobs on deleted volumes: ${0,numDriveBlobsOnDeletedVolumes}\n"
        + " Missing Drive blobs DB fixed:   ${0,numMissingDriveBlobsDBFixed}\n"
        + " Items Per Sec:                  ${0,itemsPerSec}\n";
  }

  @Override
  public String getCommandOperationName() {
    return "CheckBlobs";
  }

  @Override
  public String getDescription() {
    return "Start the doCheckBlobs operation.";
  }

  @Override
  public String getCommandName() {
    return "doCheckBlobs";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getUsageExample() {
    final String eol = "\n";
    // %1$s is the newline, %2$s the parent command name, and %3$s a second newline that leaves a
    // blank line between examples. The last example ends with %1$s%1$s instead, before the closing
    // note that volume names are case sensitive.
    return String.format(
        "Usage examples:%1$szxsuite %2$s doCheckBlobs start%1$sPerform a BLOB coherency check on all message volumes%1$s%3$s"
            + "zxsuite %2$s doCheckBlobs start volumes message1,hsm%1$sPerform a BLOB coherency check on volumes message1 and hsm%1$s%3$s"
            + "zxsuite %2$s doCheckBlobs start mailbox_ids 2,9,27%1$sPerform a BLOB coherency check on mailboxes 2,9 and 27%1$s%3$s"
            + "zxsuite %2$s doCheckBlobs start missing_blobs_crosscheck false%1$sPerform a BLOB coherency check without checking on other volumes%1$s%3$s"
            + "zxsuite %2$s doCheckBlobs start traced true%1$sPerform a BLOB coherency check, logging even the correct checked items%1$s%3$s"
            + "zxsuite %2$s doCheckBlobs start fix_incorrect_compressed_digests true%1$sThis option verifies if the digest (hash) of every object is correct and eventually fixes it%1$s%3$s"
            + "zxsuite %2$s doCheckBlobs start check_digests true%1$sVerifies if the blob digests are correct%1$s%3$s"
            + "zxsuite %2$s doCheckBlobs start missing_blob_delete_item true%1$sRemove entries from the database that are missing their blob file in the hsm volume%1$s%1$s"
            + "Volume names are case sensitive. Run 'zxsuite %2$s getAllVolumes' for a complete list of the volumes.",
        eol, this.getParentCommand().getCommandName(), eol);
  }
}
