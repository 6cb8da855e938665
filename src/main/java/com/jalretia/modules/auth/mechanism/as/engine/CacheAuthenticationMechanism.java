/*
 * A chain link that accepts a request without further checks when the shared cache holds an entry
 * for the same account id and device id with the same password. On a miss it delegates to its
 * fallback and, if that succeeds and the request has a device id, stores the result under that
 * key.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticationMechanism;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.utils.ExpiringCacheMap;

import javax.annotation.Nullable;

import org.openzal.zal.Account;

public class CacheAuthenticationMechanism implements AuthenticationMechanism {

  private final ExpiringCacheMap<CacheEntryKey, CacheAuthenticationEntry> mAuthCache;
  private final Account mAccount;
  private final ClientRequestInfo mClientRequestInfo;

  private AuthenticationMechanism mFallback;

  public CacheAuthenticationMechanism(
      Account account,
      ClientRequestInfo clientRequestInfo,
      ExpiringCacheMap<CacheEntryKey, CacheAuthenticationEntry> authCache
  ) {
    mAccount = account;
    mClientRequestInfo = clientRequestInfo;
    mAuthCache = authCache;
  }

  @Override
  public Context authenticate() throws InvalidAuthenticationException {
    // buildContext returns null both when there is no entry and when the cached password differs.
    Context context = buildContext(mAccount, mClientRequestInfo);
    if (context == null) {
      // If the fallback throws, the exception propagates and nothing is cached.
      context = mFallback.authenticate();
      CacheAuthenticationEntry authEntry = new CacheAuthenticationEntry(
          context.getUsername(),
          context.getPassword()
      );
      // Requests with an empty device id are authenticated but never stored, so each one goes
      // through the fallback again.
      if (mClientRequestInfo.getDeviceId().isEmpty()) {
        return context;
      }

      // Replaces any earlier entry for this account and device, for example after a password
      // change that the fallback accepted.
      mAuthCache.put(
          new CacheEntryKey(mAccount.getId(), mClientRequestInfo.getDeviceId()),
          authEntry
      );
    }
    return context;
  }

  @Nullable
  private Context buildContext(Account account, ClientRequestInfo clientRequestInfo) {
    CacheEntryKey cacheKey = new CacheEntryKey(account.getId(), clientRequestInfo.getDeviceId());
    final String password = clientRequestInfo.getPassword();
    final CacheAuthenticationEntry authEntry = mAuthCache.get(cacheKey);
    // The request password is compared against the password stored from the earlier successful
    // context.
    if (authEntry != null && authEntry.getPassword().equals(password)) {
      return new Context(account, clientRequestInfo);
    }
    return null;
  }

  @Override
  public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism) {
    mFallback = fallbackAuthenticationMechanism;
  }

  @Override
  public AuthenticationMechanism getFallback() {
    return mFallback;
  }
}
