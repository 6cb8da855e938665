/*
 * Issues keys that stand for one account's access to one document, keeps them in a lock-guarded
 * map, and drops them once they expire. createTokenFor reuses a matching token that is still
 * usable; otherwise it stores a new one under a random UUID key. getTokenByKey resolves a key and
 * hides expired entries. A timer set up in start runs cleanupExpiredTokens every 15 minutes; it
 * deletes expired tokens and asks the document server provider to drop any document that no
 * remaining token refers to. start must run before stop, because stop cancels the timer that start
 * creates.
 */
package com.jalretia.modules.docs.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.docs.cluster.LibreServerProviderImpl;
import com.jalretia.modules.docs.document.DocumentUuid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.openzal.zal.lib.Clock;

@Singleton
public class TokenProviderService implements Service
{
  /**
   * 15 × 60 × 1000 = 900,000 ms, used as both the first delay and the period, so the first cleanup
   * runs 15 minutes after start.
   */
  private static final long sCleanupOnceEveryMs = 15 * 60 * 1000;

  /**
   * Maps each token key to its token; every read and write goes through mLock.
   */
  private final HashMap<String, Token> mTokenMap;
  private final ReentrantLock          mLock;
  private final Clock                  mClock;
  private       ActivityTimer          mCleanTimer;
  private final LibreServerProviderImpl mLibreServerProvider;
  private final ActivityManager mActivityManager;

  @Inject
  public TokenProviderService(
    Clock clock,
    LibreServerProviderImpl libreServerProvider,
    ActivityManager activityManager
  )
  {
    mClock = clock;
    mLibreServerProvider = libreServerProvider;
    mActivityManager = activityManager;

    mTokenMap = new HashMap<String, Token>();
    mLock = new ReentrantLock();
  }

  @Override
  public void start()
  {
    mCleanTimer = mActivityManager.scheduleActivityAtFixedRate(
      new Runnable()
      {
        @Override
        public void run()
        {
          cleanupExpiredTokens();
        }
      },
      sCleanupOnceEveryMs,
      sCleanupOnceEveryMs,
      "Token Provider Service Scheduled Activity At Fixed Rate"
    );
  }

  @Override
  public void stop()
  {
    mCleanTimer.cancel();
  }

  /**
   * Works in two passes under the lock: first it removes every expired token, then for each
   * removed token it checks the survivors for the same document. Example: expired A and fresh B
   * both on document D leave D in place, because B still points at it; if A alone pointed at D, D
   * is removed.
   */
  public void cleanupExpiredTokens()
  {
    mLock.lock();
    try
    {
      LinkedList<Token> tokensToCheck = new LinkedList<>();
      // The iterator's own remove is used so entries can be deleted while walking the map's
      // values.
      Iterator<Token> iterator = mTokenMap.values().iterator();
      while (iterator.hasNext())
      {
        Token tokenToCheck = iterator.next();
        if (tokenToCheck.isExpired(mClock.now()))
        {
          iterator.remove();
          tokensToCheck.add(tokenToCheck);
        }
      }

      for(Token tokenToCheck : tokensToCheck)
      {
        DocumentUuid documentUuidToRemove = tokenToCheck.getDocumentUuid();

        boolean foundInAnotherToken = false;
        for(Token token : mTokenMap.values())
        {
          if(token.getDocumentUuid().equals(documentUuidToRemove))
          {
            foundInAnotherToken = true;
            break;
          }
        }

        if(!foundInAnotherToken)
        {
          mLibreServerProvider.removeDocument(documentUuidToRemove);
        }
      }
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Lookup and insert each take the lock separately; the clock is read once, so the reuse check
   * and any new token share one timestamp.
   */
  public Token createTokenFor(
    String authenticatedAccountId,
    String ownerAccountId,
    DocumentUuid documentUuid,
    boolean systemAccess
  )
  {
    long timestamp = mClock.now();
    Token token = lookupExistingFreshToken(authenticatedAccountId, ownerAccountId, documentUuid, timestamp, systemAccess);
    if (token == null)
    {
      String tokenKey = UUID.randomUUID().toString();
      token = new Token(tokenKey, authenticatedAccountId, ownerAccountId, documentUuid, timestamp, systemAccess);
      mLock.lock();
      try
      {
        mTokenMap.put(token.getKey(), token);
      }
      finally
      {
        mLock.unlock();
      }
    }

    return token;
  }

  /**
   * Non-system tokens are reused only while fresh, meaning under one hour old; system tokens are
   * reused until they expire after twelve hours. Example: a token made at 0 and checked at 2 h is
   * skipped for a normal caller but returned for a system caller. equalsTo also requires a
   * matching systemAccess flag, so one kind of token is never handed to the other.
   */
  @Nullable
  private Token lookupExistingFreshToken(
    String authenticatedAccountId,
    String ownerAccountId,
    DocumentUuid itemId,
    long timestamp,
    boolean systemAccess
  )
  {
    Token token = null;
    mLock.lock();
    try
    {
      Iterator<Token> iterator = mTokenMap.values().iterator();
      while (iterator.hasNext())
      {
        Token placeholder = iterator.next();
        if (
          ((systemAccess && !placeholder.isExpired(timestamp)) || placeholder.isStillFresh(timestamp)) &&
          placeholder.equalsTo(authenticatedAccountId, ownerAccountId, itemId, systemAccess)
        )
        {
          token = placeholder;
          break;
        }
      }
    }
    finally
    {
      mLock.unlock();
    }
    return token;
  }

  @Nullable
  public Token getTokenByKey(String key)
  {
    Token token;
    mLock.lock();
    try
    {
      token = mTokenMap.get(key);
    }
    finally
    {
      mLock.unlock();
    }

    // Expired tokens are reported as missing but stay in the map until the next cleanup pass
    // removes them.
    if (token != null && token.isExpired(mClock.now()))
    {
      return null;
    }

    return token;
  }

  public static class Token
  {
    /**
     * 12 h = 43,200,000 ms of total life; 1 h = 3,600,000 ms is the window in which a token may be
     * reused for non-system requests.
     */
    private final static long sTokenDurationMs = 12 * 60 * 60 * 1000;
    private final static long sTokenFreshnessDurationMs = 60 * 60 * 1000;
    private final String mKey;
    private final String mAuthenticatedAccountId;
    private final String mOwnerAccountId;
    private final DocumentUuid mDocumentUuid;
    private final long mTimestamp;
    private final boolean mSystemAccess;

    public DocumentUuid getDocumentUuid()
    {
      return mDocumentUuid;
    }

    public String getAuthenticatedAccountId()
    {
      return mAuthenticatedAccountId;
    }

    public String getOwnerAccountId()
    {
      return mOwnerAccountId;
    }
    public long getTimestamp()
    {
      return mTimestamp;
    }

    public long getTokenExpireTimestamp()
    {
      return mTimestamp + sTokenDurationMs;
    }

    public String getKey()
    {
      return mKey;
    }

    public boolean isSystemAccess()
    {
      return mSystemAccess;
    }

    private Token(String key, String authenticatedAccountId, String ownerAccountId, DocumentUuid documentUuid, long timestamp, boolean systemAccess)
    {
      mKey = key;
      mAuthenticatedAccountId = authenticatedAccountId;
      mOwnerAccountId = ownerAccountId;
      mDocumentUuid = documentUuid;
      mTimestamp = timestamp;
      mSystemAccess = systemAccess;
    }

    public boolean isExpired(long timestamp)
    {
      return (timestamp - mTimestamp) > sTokenDurationMs;
    }

    /**
     * Strictly less than: at exactly 1 h a token is no longer fresh. Between 1 h and 12 h it is
     * neither fresh nor expired, so getTokenByKey still accepts it.
     */
    public boolean isStillFresh(long timestamp)
    {
      return (timestamp - mTimestamp) < sTokenFreshnessDurationMs;
    }

    public boolean equalsTo(
      String authenticatedAccountId,
      String ownerAccountId,
      DocumentUuid documentUuid,
      boolean systemAccess
    )
    {
      return mAuthenticatedAccountId.equals(authenticatedAccountId) &&
        mOwnerAccountId.equals(ownerAccountId) &&
        mSystemAccess == systemAccess &&
        mDocumentUuid.equals(documentUuid);
    }
  }
}
