/*
 * Points accounts at a mail server by rewriting their mail host attribute, then refreshes cached
 * provisioning and mailbox data so the change takes effect. Every public overload ends in the
 * account-and-hostname variant. The overloads without a hostname use the local server's hostname.
 */
package com.jalretia.modules.ha.papi;

import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

@Singleton
public class RoutingUpdater
{
  private final Provisioning provisioning;
  private final MailboxManager mailboxManager;

  @Inject
  public RoutingUpdater(Provisioning provisioning, MailboxManager mailboxManager)
  {
    this.provisioning = provisioning;
    this.mailboxManager = mailboxManager;
  }

  public void updateRouting(Collection<Account> accounts)
  {
    updateRouting(accounts, provisioning.getLocalServer().getServerHostname());
  }

  /**
   * Each account runs the whole sequence on its own, so the five provisioning caches are flushed
   * once for every account in the collection.
   */
  public void updateRouting(Collection<Account> accounts, String serverHostname)
  {
    accounts.forEach(account -> updateRouting(account, serverHostname));
  }

  public void updateRouting(Account account)
  {
    updateRouting(account, provisioning.getLocalServer().getServerHostname());
  }

  public void updateRouting(Account account, Server server)
  {
    updateRouting(account, server.getServerHostname());
  }

  /**
   * The caches are flushed first, then the mailbox is looked up, the mail host attribute is
   * written, the account is purged from memcached, and the mailbox is refreshed and recounted.
   */
  public void updateRouting(Account account, String serverHostname)
  {
    //Changing routing
    provisioning.flushCache(CacheEntryType.domain, null);
    provisioning.flushCache(CacheEntryType.account, null);
    provisioning.flushCache(CacheEntryType.cos, null);
    provisioning.flushCache(CacheEntryType.server, null);
    provisioning.flushCache(CacheEntryType.group, null);
    String accountId = account.getId();
    // The mailbox is fetched before the mail host changes, and this same handle is later passed to
    // cleanCacheAndGetUpdatedMailbox.
    Mailbox mailbox = mailboxManager.getMailboxByAccountId(accountId, true);
    Map<String, Object> attrs = new HashMap<>();
    // Routing is changed only through the A_zimbraMailHost attribute, which holds the target
    // hostname.
    attrs.put(ProvisioningImp.A_zimbraMailHost, serverHostname);
    provisioning.modifyAttrs(account, attrs);

    {
      ZELog.ha.info("Account " + account.getName() + " now point to " + serverHostname + " server");
    }

    // Purging is done by account name, so other cached keys for the account are not touched here.
    provisioning.purgeMemcachedAccounts(Collections.singletonList(account.getName()));
    mailbox = mailboxManager.cleanCacheAndGetUpdatedMailbox(mailbox);
    // The refreshed mailbox returned by the manager replaces the old handle before the counts are
    // recalculated.
    mailbox.recalculateFolderAndTagCounts();
  }
}
