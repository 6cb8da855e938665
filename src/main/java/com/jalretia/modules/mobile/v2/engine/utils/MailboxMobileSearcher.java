/*
 * Runs a mobile search against an account's mailbox. searchOnMailBoxAccount builds an operation
 * context for the account, normalizes the query with ZEMobileUtils against that mailbox and logs
 * it. It then searches for the given item types newest first, using the range's limit and start to
 * page the results.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.ZEMobileUtils;
import com.jalretia.modules.mobile.types.SyncObjectRange;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SortedBy;

@Singleton
public class MailboxMobileSearcher
{
  private final MailboxManager mailboxManager;


  @Inject
  public MailboxMobileSearcher(
    MailboxManager mailboxManager
  )
  {
    this.mailboxManager = mailboxManager;
  }


  public QueryResults searchOnMailBoxAccount(
    Account account,
    String query,
    byte[] typesArray,
    SyncObjectRange syncObjectRange
  )
  {
    OperationContext context = new OperationContext(account, false);
    Mailbox mbox = mailboxManager.getMailboxByAccount(account);
    String normalizeQuery = ZEMobileUtils.normalizeQuery(query, mbox, context);
    ZELog.mobile.debug("Search Query: " + normalizeQuery);
    // Limit comes before start in this call, so swapping them would change both the page size and
    // the offset.
    return mbox.search(
      context,
      normalizeQuery,
      typesArray,
      SortedBy.DATE_DESC,
      syncObjectRange.getLimit(),
      syncObjectRange.getStart(),
      false
    );
  }
}
