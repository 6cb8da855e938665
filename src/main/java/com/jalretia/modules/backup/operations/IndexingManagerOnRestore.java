package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;

/**
 * Suspends and resumes the indexing of one mailbox around a restore, so the items restored are
 * indexed once at the end. Failures are logged as warnings and never reach the caller.
 */
class IndexingManagerOnRestore {

  void disableForMailbox(Mailbox mbox) {
    Try.of(() -> {
      mbox.suspendIndexing();
      ZELog.backup.debug("Indexing suspended for mailbox " + mbox.getMailboxData() + " during restore");
      return true;
    }).ifFailure(e -> ZELog.backup.warn(
        "Unable to suspend indexing for mailbox " + mbox.getMailboxData() + ":\n" + ZEUtils.exceptionToString(e)));
  }

  void resumeForMailbox(Mailbox mbox) {
    Try.of(() -> {
      mbox.resumeIndexing();
      ZELog.backup.debug("Indexing resumed for mailbox " + mbox.getMailboxData() + " after restore");
      return true;
    }).ifFailure(e -> ZELog.backup.warn(
        "Unable to resume indexing for mailbox " + mbox.getMailboxData() + ":\n" + ZEUtils.exceptionToString(e)));
  }
}
