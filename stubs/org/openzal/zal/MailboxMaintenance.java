/*
 * Stand-in for the host mail server's ZAL layer: MailboxMaintenance, a mailbox held in maintenance
 * mode between MailboxManager.beginMaintenance and endMaintenance.
 */
package org.openzal.zal;

public class MailboxMaintenance
{
  private final int    mMailboxId;

  MailboxMaintenance(String accountId, int mailboxId)
  {
    mMailboxId = mailboxId;
  }

  int getMailboxId()
  {
    return mMailboxId;
  }
}
