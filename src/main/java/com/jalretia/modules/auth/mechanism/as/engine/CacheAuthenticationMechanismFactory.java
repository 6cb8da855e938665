/*
 * Owns the single expiring authentication cache shared, through this singleton, by every
 * CacheAuthenticationMechanism it creates. removeCachedAuthentication clears an account's entries
 * on all its devices at once.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.modules.mobile.v2.engine.actions.remote.ExpiringCacheMapFactory;
import com.jalretia.utils.ExpiringCacheMap;

import org.openzal.zal.Account;
import org.openzal.zal.lib.Filter;

@Singleton
public class CacheAuthenticationMechanismFactory {

  /**
   * 1000 * 60 * 60 = 3,600,000, which is one hour if the map counts in milliseconds.
   */
  private static final long CACHE_TTL = 1000 * 60 * 60;

  private final ExpiringCacheMap<CacheEntryKey, CacheAuthenticationEntry> mAuthCache;

  @Inject
  public CacheAuthenticationMechanismFactory(
      ExpiringCacheMapFactory cacheMapFactory
  ) {
    mAuthCache = cacheMapFactory.create(CACHE_TTL);
  }

  public CacheAuthenticationMechanism create(
      Account account,
      ClientRequestInfo clientRequestInfo
  ) {
    return new CacheAuthenticationMechanism(account, clientRequestInfo, mAuthCache);
  }

  public void removeCachedAuthentication(Account account) {
    final String accountId = account.getId();
    mAuthCache.purgeWithFilter(new Filter<CacheEntryKey>() {
      @Override
      public void setChildFilter(Filter<CacheEntryKey> filter) {
      }

      @Override
      public boolean filterOut(CacheEntryKey itemInfo) {
        // Only the account id is compared, so keys for every device id of that account match.
        if (itemInfo.getAccountId().equals(accountId)) {
          return true;
        }
        return false;
      }
    });
  }
}
