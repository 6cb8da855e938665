/*
 * Points an account at a new mailbox host at the end of a mailbox move. exec flushes the domain,
 * account, cos, server and group provisioning caches, sets zimbraMailHost to the requested
 * hostname and purges the account from memcached. Unless hasMailbox is false, it then reloads the
 * mailbox, recalculates folder and tag counts and marks it as moved from the sending host to the
 * local server. Finally it applies the requested account status, updates data sources and answers
 * with ok or an error header.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class MailboxMoveHandlerUpdateLdap implements ZxLinkRequestHandler
{
  public static final String NAME = "MailboxMoveUpdateLdap";

  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final MailboxMoveHandlerHelper mHandlerHelper;

  @Inject
  public MailboxMoveHandlerUpdateLdap(
    @CustomInstanceBinding
    Provisioning provisioning,
    @CustomInstanceBinding
    MailboxManager mailboxManager,
    MailboxMoveHandlerHelper handlerHelper
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mHandlerHelper = handlerHelper;
  }

  @Override
  public boolean match(String action)
  {
    return NAME.equals(action);
  }

  @Override
  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    JSONObject respJsonObject = new JSONObject();
    try
    {
      // Caches are flushed before the account lookup so the account is read fresh.
      mProvisioning.flushCache(CacheEntryType.domain, null);
      mProvisioning.flushCache(CacheEntryType.account, null);
      mProvisioning.flushCache(CacheEntryType.cos, null);
      mProvisioning.flushCache(CacheEntryType.server, null);
      mProvisioning.flushCache(CacheEntryType.group, null);
      final String accountId = request.getString("accountId");
      final String hostname = request.getString("hostname");
      final Account account = mProvisioning.assertAccountById(accountId);

      mHandlerHelper.beginLogContext(account, stream.getSourceHost(), NAME);

      final AccountStatus status = new AccountStatus(request.getString("status"));

      //1: update LDAP informations
      final Map<String, Object> attrs = new HashMap<>();
      attrs.put("zimbraMailHost", hostname);
      mProvisioning.modifyAttrs(account, attrs);
      ZELog.powerstore.info("Account " + account.getName() + " now point to " + hostname + " server");
      mProvisioning.purgeMemcachedAccounts(Collections.singletonList(account.getName()));

      //2: refresh the mailbox and mark it as moved
      final boolean hasMailbox = request.optBoolean("hasMailbox", true);
      if(hasMailbox)
      {
        Mailbox mailbox = mMailboxManager.getMailboxByAccountId(accountId, true);
        // The refreshed mailbox replaces the old reference, so counts are recalculated and marked
        // on the updated instance.
        mailbox = mMailboxManager.cleanCacheAndGetUpdatedMailbox(mailbox);
        mailbox.recalculateFolderAndTagCounts();
        mHandlerHelper.markMovedMailbox(mailbox, account, stream.getSourceHost(),
                                         mProvisioning.getLocalServer().getServerHostname());
      }

      // The status is applied only after the host change and mailbox step have succeeded.
      account.setAccountStatus(status);

      account.updateAllDataSources();

      respJsonObject.put("ok", true);
    }
    catch(Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      respJsonObject.put("ok", false);
      respJsonObject.put("error", new GenericError(e.getMessage()).toJSON());
    }
    finally
    {
      try
      {
        stream.writeHeader(respJsonObject);
      }
      finally
      {
        // Nested finally ends the log context even if writing the header fails.
        mHandlerHelper.endLogContext();
      }
    }
  }

}
