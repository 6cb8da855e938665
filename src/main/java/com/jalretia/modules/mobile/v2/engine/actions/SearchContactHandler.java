/*
 * Runs a contact search for one account named by request parameters and fills a JSON response with
 * the converted hits. The account is looked up first. The searcher then returns up to limit items
 * from offset zero, and a converter made for that account turns them into the response list.
 * Search or conversion failures fill the error field and set ok to false.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.ldap.MailboxSearchResultConverterFactory;
import com.jalretia.modules.mobile.types.SyncObjectRange;
import com.jalretia.modules.mobile.v2.engine.utils.MailboxMobileSearcher;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QueryResults;

/**
 * Serves "remoteSearchContact" on the server that hosts the mailbox: searches the contacts of the
 * account and replies with a "response" list of contact JSON objects, or an "error" string.
 */
public class SearchContactHandler extends ZEPAPIHandler
{
  /**
   * Item type codes the search is restricted to, passed as they are to the searcher.
   */
  private static final byte[] CONTACT_TYPES = { 6 };
  /**
   * Default for the limit parameter, not a cap: a request with limit 500 asks for 500 items.
   */
  private static final int    MAX_RESULTS   = 100;

  private final Provisioning                        mProvisioning;
  private final MailboxMobileSearcher               mMailboxMobileSearcher;
  private final MailboxSearchResultConverterFactory mMailboxSearchResultConverterFactory;

  @Inject
  public SearchContactHandler(
    Provisioning provisioning,
    MailboxMobileSearcher mailboxMobileSearcher,
    MailboxSearchResultConverterFactory mailboxSearchResultConverterFactory
  )
  {
    mProvisioning = provisioning;
    mMailboxMobileSearcher = mailboxMobileSearcher;
    mMailboxSearchResultConverterFactory = mailboxSearchResultConverterFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String accountId = context.getParameter("accountId");
    String query = context.getParameter("query");
    // A limit that is not a number throws NumberFormatException here, before the try, so it is not
    // turned into an error reply.
    int limit = Integer.parseInt(context.getParameter("limit", String.valueOf(MAX_RESULTS)));
    // Also outside the try: whatever the lookup throws propagates from handle instead of filling
    // the error field.
    Account account = mProvisioning.assertAccountById(accountId);
    try
    {
      QueryResults results = mMailboxMobileSearcher.searchOnMailBoxAccount(account, query, CONTACT_TYPES,
        new SyncObjectRange(0, limit));
      resp.json().put("response", mMailboxSearchResultConverterFactory.create(account)
        .convertToJSONList(results, accountId, context.getParameter("folderPrefix", "")));
      resp.setOk();
    }
    catch (Exception e)
    {
      ZELog.mobile.warn("Unable to search contacts of " + account.getName() + ": " + e.getMessage());
      // The error field carries the full exception text, and the response is still returned rather
      // than thrown.
      resp.json().put("error", ZEUtils.exceptionToString(e));
      resp.setOk(false);
    }
    return resp;
  }
}
