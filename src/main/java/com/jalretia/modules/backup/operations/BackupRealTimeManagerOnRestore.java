/*
 * Turns realtime backup off and back on for one mailbox during a restore, calling the shared
 * BackupRealTime with the mailbox id and logging each outcome. Any failure ends in a warning log
 * with the exception text and is not passed back to the caller.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;

class BackupRealTimeManagerOnRestore {

  private final BackupRealTime backupRealTime;

  BackupRealTimeManagerOnRestore(
      BackupRealTime backupRealTime
  ) {
    this.backupRealTime = backupRealTime;
  }

  void disableForMailbox(Mailbox mbox) {
    Try.of(() -> {
      backupRealTime.disableBackupForMailbox(mbox.getId());
      ZELog.backup.debug(
          "Realtime backup disabled for mailbox " + mbox.getMailboxData() + " during restore");
      // The true result only gives Try.of a value to wrap.
      return true;
    }).ifFailure(e -> ZELog.backup.warn(
        "Unable to disable realtime backup for mailbox " + mbox.getMailboxData() + ":\n" + ZEUtils
            .exceptionToString(e)));
  }

  void resumeForMailbox(Mailbox mbox) {
    Try.of(() -> {
      // This calls reEnableBackupForMailbox rather than a plain enable, so it acts as the
      // counterpart of disableForMailbox.
      backupRealTime.reEnableBackupForMailbox(mbox.getId());
      ZELog.backup.debug(
          "Realtime backup resumed for mailbox " + mbox.getMailboxData() + " during restore");
      return true;
    }).ifFailure(e -> ZELog.backup.warn(
        "Unable to resume realtime backup for mailbox " + mbox.getMailboxData() + ":\n" + ZEUtils
            .exceptionToString(e)));
  }
}
