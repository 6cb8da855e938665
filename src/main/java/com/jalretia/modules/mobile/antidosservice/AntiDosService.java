/*
 * Detects a looping mobile device by keeping, for each account/device pair, the timestamps of its
 * most recent requests in a fixed-size ring. When the ring is full and every timestamp falls
 * inside the configured time window, the pair is jailed for the configured duration and a
 * notification is sent. start reads the limits for the local server and builds both caches;
 * loopDetected does nothing until start has set mStarted, and stop resets the limits and clears
 * the caches.
 */
package com.jalretia.modules.mobile.antidosservice;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ZESimpleNotification;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.QueueUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.Clock;

@Singleton
public class AntiDosService implements Service
{
  /**
   * Upper bound on entries in each cache; entries past it are evicted.
   */
  private static final int MAX_CACHE_SIZE = 100000000;

  private final ZENotifier      mNotifier;
  private final Clock           mClock;
  private final ServerConfig    mServerConfig;
  private final Provisioning    mProvisioning;
  private final AtomicBoolean   mStarted;
  /**
   * These stay zero until start loads them; a trigger value of zero keeps loopDetected from
   * checking anything.
   */
  private       int             mNumRequestsTriggerLoop = 0;
  private       long            mTimeWindow             = 0L;
  private       long            mJailDuration           = 0L;

  /**
   * Both caches are built in start, because their expiry times depend on the loaded config.
   */
  private Cache<String, Queue<Long>> mSyncAntiDosServices;
  private Cache<String, Long>        mJailed;

  @Inject
  public AntiDosService(ZENotifier notifier,
                        Clock clock,
                        ConfigProvider configProvider,
                        Provisioning provisioning)
  {
    mNotifier     = notifier;
    mClock        = clock;
    mServerConfig = configProvider.getServerConfig();
    mProvisioning = provisioning;
    mStarted      = new AtomicBoolean(false);
  }

  /**
   * Something is looping if we receive more than the configured maximum
   * number of requests within the configured time window.
   * A looping device stays jailed for the configured jail duration.
   */
  public boolean loopDetected(String accountId, String deviceId)
  {
    //If the service has failed to start or the config is not set up correctly skip all this block
    String key = String.format("%s/%s", accountId, deviceId);

    // The trigger value is the configured maximum plus one, so this test requires a configured
    // maximum of at least 1.
    if(mStarted.get() && mNumRequestsTriggerLoop > 1)
    {
      try
      {
        mJailed.cleanUp();
        Long jailed = mJailed.getIfPresent(key);
        // The cache holds the time the pair was jailed; for example, jailed at 1000 with a
        // duration of 500, a check at 1400 gives 900 < 1000 and stays jailed, while at 1600 it
        // gives 1100 and falls through to counting again.
        if(jailed != null && mClock.now() - mJailDuration < jailed)
        {
          return true;
        }
        else
        {
          mSyncAntiDosServices.cleanUp();

          // The ring holds only the last N timestamps, and adding to a full ring drops the oldest;
          // the synchronized wrapper lets concurrent requests for the same pair share it.
          Queue<Long> requests = mSyncAntiDosServices
            .get(key, () -> QueueUtils.synchronizedQueue(
              new CircularFifoQueue<>(mNumRequestsTriggerLoop)));

          requests.add(mClock.now());
          // Copying takes a snapshot, so the size and age checks below see one consistent set of
          // values while other threads keep adding.
          List<Long> requestsCopy = new ArrayList<>(requests);

          // Fewer than N recorded requests cannot count as a loop yet.
          if(requestsCopy.size() != mNumRequestsTriggerLoop)
          {
            return false;
          }

          // If even one of the last N requests is older than the window, they did not all arrive
          // within it; for example, with a maximum of 10 (N = 11) and a window of 60000 ms, 11
          // requests inside 60 seconds trigger the jail.
          if(requestsCopy.stream()
                         .anyMatch(
                           it -> it < mClock.now() - mTimeWindow))
          {
            return false;
          }
          mJailed.put(key, mClock.now());
          notifyLoop(accountId, deviceId);
          return true;
        }
      }
      catch(Exception e)
      {
        // Any failure while checking counts as no loop, so the request is let through.
        return false;
      }
    }
    return false;
  }

  /**
   * Sends the loop notification and writes a log line; a failed account lookup or notification is
   * swallowed, and the log then shows only the account id.
   */
  private void notifyLoop(String accountId, String deviceId)
  {
    Account account = null;
    try
    {
      account = mProvisioning.assertAccountById(accountId);
      mNotifier.notify(new ZESimpleNotification(
        NotificationGroup.MOBILE,
        "Mobile synchronization dos detected",
        "Detected loop on mobile synchronization for device " + deviceId
          + " owned by " + account.getName() + "(" + accountId + ")",
        SeverityLevel.WARNING,
        null,
        Collections.<String>emptySet()));
    }
    catch(Exception e)
    {
    }

    if(account != null)
    {
      ZELog.mobile.info("Blocked looping device " + deviceId
                          + " owned by " + account.getName() + " (" + accountId
                          + ")");
    }
    else
    {
      ZELog.mobile.info(
        "Blocked looping device " + deviceId + " owned by " + accountId);
    }
  }

  @VisibleForTesting
  public Cache<String, Queue<Long>> getSyncAntiDosServices()
  {
    // cleanUp applies pending expirations first, so callers see only live entries.
    mSyncAntiDosServices.cleanUp();
    return mSyncAntiDosServices;
  }

  @VisibleForTesting
  public Cache<String, Long> getJailed()
  {
    mJailed.cleanUp();
    return mJailed;
  }

  @Override
  public void start() throws ServiceStartException
  {
    Server localServer = mProvisioning.getLocalServer();
    mTimeWindow = mServerConfig.getAntiDosServiceTimeWindow(localServer);
    // Adding one means the loop is flagged on the first request beyond the configured maximum.
    mNumRequestsTriggerLoop =
      mServerConfig.getAntiDosServiceMaxRequests(localServer) + 1;
    mJailDuration = mServerConfig.getAntiDosServiceJailDuration(localServer);

    // With expiry after access, a pair that sends nothing for a full window loses its request
    // history.
    mSyncAntiDosServices =
      CacheBuilder.newBuilder().expireAfterAccess(Duration.ofMillis(mTimeWindow))
                  .maximumSize(MAX_CACHE_SIZE).build();

    // With expiry after write, jail entries disappear once the jail duration has passed since they
    // were added.
    mJailed =
      CacheBuilder.newBuilder().expireAfterWrite(Duration.ofMillis(mJailDuration))
                  .maximumSize(MAX_CACHE_SIZE).build();

    // The flag is set last, so loopDetected never sees the flag set while the caches are not yet
    // built.
    mStarted.set(true);
  }

  @Override
  public void stop()
  {
    // Resetting the limits and the flag makes loopDetected return false until start is called
    // again.
    mTimeWindow = 0L;
    mNumRequestsTriggerLoop = 0;
    mJailDuration = 0L;
    mSyncAntiDosServices.asMap().clear();
    mJailed.asMap().clear();
    mStarted.set(false);
  }
}
