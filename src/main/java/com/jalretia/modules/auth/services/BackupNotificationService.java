/*
 * Reports account events to real-time backup. notifyAccountScan looks up the mailbox for an
 * account id and passes an ACCOUNT_INFO operation with the account name, account id and mailbox id
 * to BackupRealTime. A failed lookup is logged as a warning labelled with the caller's text and is
 * not propagated.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.lib.BackupOperation;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.MailboxManager;

/**
 * Used for propagating events to BackupRealTime.
 */
@Singleton
public class BackupNotificationService {

    private final MailboxManager mailboxManager;
    private final BackupRealTime backupRealTime;

    @Inject
    public BackupNotificationService(MailboxManager mailboxManager, BackupRealTime backupRealTime) {
        this.mailboxManager = mailboxManager;
        this.backupRealTime = backupRealTime;
    }

    /**
     * The what argument only labels the warning message. A mailbox that cannot be found means no
     * backup operation is sent.
     */
    public void notifyAccountScan(String what, String accountId) {
        Try.of(
                () -> mailboxManager.getMailboxByAccountId(accountId)
        ).ifPresent(
                mailbox -> backupRealTime.handleOperation(BackupOperation.ACCOUNT_INFO, mailbox.getAccount().getName(), accountId, mailbox.getId(), null)
        ).ifFailure(
                err -> ZELog.auth.warn(
                        String.format("Unable to backup %s in real time\n%s",
                                what,
                                ZEUtils.exceptionToString(err)
                        )
                )
        );
    }
}
