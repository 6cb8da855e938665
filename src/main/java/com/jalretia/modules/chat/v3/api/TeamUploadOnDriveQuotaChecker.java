package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

/**
 * Tells sendFile whether a file of the given size still fits in the user's mailbox quota, where
 * drive files are counted. An account without a quota always has room.
 */
public class TeamUploadOnDriveQuotaChecker
{
  private final Provisioning   mProvisioning;
  private final MailboxManager mMailboxManager;

  @Inject
  public TeamUploadOnDriveQuotaChecker(Provisioning provisioning, MailboxManager mailboxManager)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
  }

  public boolean canWriteOnDrive(String userId, long size)
  {
    final Account account = mProvisioning.assertAccountById(userId);
    final long quota = account.getMailQuota();
    if (quota <= 0)
    {
      return true;
    }
    final long used = mMailboxManager.getMailboxByAccount(account).getSize();
    return size <= quota - used;
  }
}
