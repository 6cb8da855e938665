/*
 * Keeps the number of accounts for which the account config reports the team chat as enabled and
 * licensed. The count runs over all accounts at service start and on every update() call. getCount
 * returns the last complete count.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.concurrent.atomic.AtomicInteger;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;

/**
 * Counts the accounts of the whole installation that may use the team chat, for the licence to
 * compare with the users it allows. The count is taken at start and again on update().
 */
@Singleton
public class CountTeamChatEnabledUsers implements Service
{
  private final Provisioning            mProvisioning;
  private final Provider<AccountConfig> mAccountConfig;
  private final AtomicInteger           mCount;

  @Inject
  public CountTeamChatEnabledUsers(Provisioning provisioning, Provider<AccountConfig> accountConfig)
  {
    mProvisioning = provisioning;
    mAccountConfig = accountConfig;
    // Starts at 0, so getCount returns 0 until an update has finished.
    mCount = new AtomicInteger(0);
  }

  @Override
  public void start() throws ServiceStartException
  {
    update();
  }

  @Override
  public void stop()
  {
  }

  public void update()
  {
    try
    {
      // A fresh AccountConfig is taken from the provider for each count.
      AccountConfig accountConfig = mAccountConfig.get();
      // The visit counts into a local holder, which the anonymous visitor needs since it cannot
      // assign a captured local. The total is published with one set, so getCount never sees a
      // partial count.
      AtomicInteger count = new AtomicInteger(0);
      mProvisioning.visitAllAccounts(new SimpleVisitor<Account>()
      {
        @Override
        public void visit(Account account)
        {
          if( accountConfig.isTeamChatEnabledAndLicensed(account) )
          {
            count.incrementAndGet();
          }
        }
      });
      mCount.set(count.get());
    }
    catch( RuntimeException e )
    {
      // On failure the previous count stays in place and the error is only logged.
      ZELog.chat.warn("Unable to count the team chat users: " + ZEUtils.exceptionToString(e));
    }
  }

  public int getCount()
  {
    return mCount.get();
  }
}
