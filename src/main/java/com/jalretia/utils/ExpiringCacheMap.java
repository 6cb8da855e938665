/*
 * A key-value cache, guarded by one ReentrantLock around a HashMap, whose entries expire a fixed
 * time after insertion. Expired entries are dropped lazily when get meets them. They are also
 * dropped in bulk by a PurgeTask that the constructor schedules with the ActivityManager, every
 * five minutes in the injected form.
 */
package com.jalretia.utils;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.activities.ActivityManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class ExpiringCacheMap<K, V>
{
  /**
   * 5 * 60 * 1000 = 300,000 ms, used as both the first delay and the period of the purge.
   */
  private static final long EVERY_5_MINUTE = 5 * 60 * 1000;
  private final HashMap<K, ValueWrapper<V>> mInternalMap;
  private final long                        mDurationInMs;
  private final Clock                       mClock;
  private final ReentrantLock               mLock;

  @Inject
  public ExpiringCacheMap(
      ActivityManager activityManager,
      @Assisted long durationInMs) {
    this(
        durationInMs,
        new ActualClock(),
        activityManager,
        EVERY_5_MINUTE
    );
  }

  @VisibleForTesting
  public ExpiringCacheMap(
      long durationInMs,
      Clock clock,
      ActivityManager activityManager,
      long intervalTime) {
    this.mInternalMap = new HashMap<K, ValueWrapper<V>>();
    this.mDurationInMs = durationInMs;
    this.mClock = clock;
    this.mLock = new ReentrantLock();
    activityManager.scheduleActivityAtFixedRate(
        new PurgeTask(this),
        intervalTime,
        intervalTime,
        "Expire Cache Map Scheduled Activity At Fixed Rate"
    );
  }

  public int size() {
    mLock.lock();
    try {
      return mInternalMap.size();
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Putting an existing key replaces its wrapper and restarts its lifetime from now.
   */
  public void put(K key, V value) {
    mLock.lock();
    try {
      ValueWrapper<V> valueWrapper = new ValueWrapper<V>(value, mClock.now());
      mInternalMap.put(key, valueWrapper);
    } finally {
      mLock.unlock();
    }
  }

  /**
   * The lock is released while expiry is checked. Before removing, the entry is compared by
   * identity, so a value put in between is kept. Null is returned for both missing and expired
   * keys.
   */
  public V get(K key) {
    ValueWrapper<V> valueWrapper = null;
    mLock.lock();
    try {
      valueWrapper = mInternalMap.get(key);
    } finally {
      mLock.unlock();
    }
    if (valueWrapper == null) {
      return null;
    }
    if (valueWrapper.isExpired()) {
      mLock.lock();
      try {
        if (mInternalMap.get(key) == valueWrapper) {
          mInternalMap.remove(key);
        }
      } finally {
        mLock.unlock();
      }
      return null;
    }
    return valueWrapper.getValue();
  }

  public void delete(K key) {
    mLock.lock();
    try {
      mInternalMap.remove(key);
    } finally {
      mLock.unlock();
    }
  }

  public void purgeMap() {
    mLock.lock();
    try {
      Iterator<ValueWrapper<V>> it = mInternalMap.values().iterator();
      while (it.hasNext()) {
        final ValueWrapper<V> value = it.next();
        if (value.isExpired()) {
          it.remove();
        }
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Removes every key for which filterOut returns true, whether it has expired or not.
   */
  public void purgeWithFilter(final Filter<K> filter) {
    mLock.lock();
    try {
      Iterator<K> it = mInternalMap.keySet().iterator();
      while (it.hasNext()) {
        K key = it.next();
        if (filter.filterOut(key)) {
          it.remove();
        }
      }
    } finally {
      mLock.unlock();
    }
  }

  private class ValueWrapper<T> {

    private final T mValue;
    private final long mInsertTime;

    public ValueWrapper(T value, long insertTime) {
      this.mValue = value;
      this.mInsertTime = insertTime;
    }

    public T getValue() {
      return mValue;
    }

    /**
     * The test is strictly greater: with a 1000 ms duration and insert time 0, the entry is still
     * live at 1000 and expired at 1001.
     */
    private boolean isExpired() {
      return mClock.now() - mInsertTime > mDurationInMs;
    }
  }

  /**
   * Static and raw-typed; it keeps the map passed in and calls purgeMap on each run.
   */
  static class PurgeTask implements Runnable {

    private final ExpiringCacheMap mMap;

    public PurgeTask(ExpiringCacheMap map) {
      this.mMap = map;
    }

    @Override
    public void run() {
      mMap.purgeMap();
    }
  }
}
