package com.jalretia.lib.license.whitelist;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.config.ClusterServiceAccessor;

import java.time.Duration;

import org.openzal.zal.lib.Clock;

/**
 * The time a license has, once it is found missing from the whitelist, before it is suspended.
 * The start is kept in the cluster store, so every server counts from the same moment.
 */
@Singleton
public class DistributedLicenseWhitelistTimer
{
  private static final String sScope = "license_whitelist_v2";
  private static final String sTimerStartKey = "timer_start";
  private static final long sTimerDays = 8;

  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final Clock mClock;

  @Inject
  public DistributedLicenseWhitelistTimer(ClusterServiceAccessor clusterServiceAccessor, Clock clock)
  {
    mClusterServiceAccessor = clusterServiceAccessor;
    mClock = clock;
  }

  private long getStart(String licenseId)
  {
    try
    {
      return mClusterServiceAccessor.getLongValue(sScope, licenseId + '/' + sTimerStartKey);
    }
    catch (KeyNotFoundError e)
    {
      return 0L;
    }
  }

  /**
   * A timer already running keeps its start.
   */
  public void startTimer(String licenseId) throws ClusterError
  {
    if (!isTimerStarted(licenseId))
    {
      mClusterServiceAccessor.set(sScope, licenseId + '/' + sTimerStartKey, mClock.now());
    }
  }

  public boolean isTimerStarted(String licenseId)
  {
    return getStart(licenseId) > 0;
  }

  public boolean isExpired(String licenseId)
  {
    return isTimerStarted(licenseId) && mClock.now() - getStart(licenseId) > Duration.ofDays(sTimerDays).toMillis();
  }

  /**
   * Whole days before the suspension; empty when no timer runs.
   */
  public Optional<Long> remainingDays(String licenseId)
  {
    if (!isTimerStarted(licenseId))
    {
      return Optional.empty();
    }
    long left = getStart(licenseId) + Duration.ofDays(sTimerDays).toMillis() - mClock.now();
    return Optional.of(Math.max(0L, left / Duration.ofDays(1).toMillis()));
  }
}
