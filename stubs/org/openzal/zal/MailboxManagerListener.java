/*
 * Stand-in for the host mail server's ZAL layer: MailboxManagerListener, told when a mailbox is
 * created, loaded or deleted.
 */
package org.openzal.zal;

public interface MailboxManagerListener
{
  void mailboxAvailable(Mailbox mbox);

  void mailboxLoaded(Mailbox mbox);

  void mailboxCreated(Mailbox mbox);

  void mailboxDeleted(String accountId);
}
