package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.utils.ExpiringCacheMap;

/**
 * Makes maps whose entries expire after the given time, purged in the background.
 */
public class ExpiringCacheMapFactory
{
  private final ActivityManager mActivityManager;

  @Inject
  public ExpiringCacheMapFactory(ActivityManager activityManager)
  {
    mActivityManager = activityManager;
  }

  public <K, V> ExpiringCacheMap<K, V> create(long durationInMs)
  {
    return new ExpiringCacheMap<K, V>(mActivityManager, durationInMs);
  }
}
