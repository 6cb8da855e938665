/*
 * Declares doDeduplicate for the powerstore module, which starts a deduplication over one or more
 * named volumes and reports progress while it runs. It supplies the schema, a progress template,
 * the operation name Deduplicate and a usage example.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoDeduplicate extends ZxPowerstoreCommand {

  public DoDeduplicate(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // volume_name is required and takes a list, sent as volumeNameList, so several volumes can be
    // given at once. dry_run defaults to false and is sent as dryrun.
    return new ZxCLIParameter[] {
          new ZxCLIParameter("volume_name", "volumeNameList", true, String[].class),
          new ZxCLIParameter("dry_run", "dryrun", false, Boolean.class).setDefaultValue("false")
        };
  }

  @Override
  public String getProgressTemplate() {
    // The first line shows the pass over digest prefixes as current/total, and the mailbox line is
    // fed by the account counters. Space saved comes from the numMBytesSaved key.
    return " -- \n"
        + " Current Pass (Digest Prefix):                   ${0,pass}/${0,passNum}\n"
        + " Checked Mailboxes:                              ${0,numCheckedAccounts}/${0,numTotalAccounts}\n"
        + " Items linked to Blobs with identical contents:  ${0,numDuplicatedBlobs}\n"
        + " Deduplicated Blobs:                             ${0,numDeDuplicatedBlobs}\n"
        + " Already deduplicated Blobs:                     ${0,numAlreadyLinkedBlobs}\n"
        + " Skipped Blobs:                                  ${0,numSkippedBlobs}\n"
        + " Invalid Digests:                                ${0,numBadDigestBlobs}\n"
        + " Total Space Saved:                              ${0,numMBytesSaved}\n";
  }

  @Override
  public String getDescription() {
    return "Start a deduplication operation.";
  }

  @Override
  public String getCommandName() {
    return "doDeduplicate";
  }

  @Override
  public String getCommandOperationName() {
    return "Deduplicate";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite "
        + this.getParentCommand().getCommandName()
        + " dodeduplicate secondvolume\n"
        + "Starts a deduplication on volume secondvolume";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }
}
