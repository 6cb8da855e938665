/*
 * Stand-in for the host mail server's ZAL layer: MailboxManager, which finds and creates the
 * mailboxes of the accounts (implemented by MailboxManagerImp).
 */
package org.openzal.zal;

import com.google.inject.ImplementedBy;

import java.util.Collection;
import java.util.Set;

@ImplementedBy(MailboxManagerImp.class)
public interface MailboxManager
{
  Mailbox getMailboxByAccount(Account account);

  Mailbox getMailboxByAccountId(String accountId);

  Mailbox getMailboxByAccountId(String accountId, boolean autoCreate);

  Mailbox getMailboxById(int mailboxId);

  Mailbox getMailboxById(long mailboxId);

  Mailbox getMailboxById(int mailboxId, boolean skipMailHostCheck);

  MailboxData getMailboxData(int mailboxId);

  MailboxData getMailboxData(long mailboxId);

  int getMailboxCount();

  int[] getMailboxIds();

  Collection<Integer> getMailboxIdsSet();

  Set<Integer> getMailboxGroupSet();

  void cleanCache(Mailbox mailbox);

  Mailbox cleanCacheAndGetUpdatedMailbox(Mailbox mailbox);

  void forceDeleteMailbox(MailboxData data);

  MailboxMaintenance beginMaintenance(String accountId, int mailboxId);

  void endMaintenance(MailboxMaintenance maintenance, boolean success, boolean removeFromCache);

  void addListener(MailboxManagerListener listener);

  void removeListener(MailboxManagerListener listener);

  void registerAdditionalQuotaProvider(AdditionalQuotaProvider provider);

  void removeAdditionalQuotaProvider(AdditionalQuotaProvider provider);
}
