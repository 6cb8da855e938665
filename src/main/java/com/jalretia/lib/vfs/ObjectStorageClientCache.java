package com.jalretia.lib.vfs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Keeps what an object storage client learned about its objects, so repeated questions about one
 * object cost one request. Entries are dropped after MAX_AGE_MINUTES and beyond MAX_ENTRIES. The
 * lock lets a caller check and fill an entry as one step.
 */
public class ObjectStorageClientCache<K, V>
{
  private static final long MAX_ENTRIES = 100000;
  private static final long MAX_AGE_MINUTES = 10;

  private final Cache<K, V>   mCache;
  private final ReentrantLock mLock;

  public ObjectStorageClientCache()
  {
    mCache = CacheBuilder.newBuilder()
      .maximumSize(MAX_ENTRIES)
      .expireAfterWrite(MAX_AGE_MINUTES, TimeUnit.MINUTES)
      .build();
    mLock = new ReentrantLock();
  }

  /**
   * The cached value, or what loader returns, which is then cached. An exception of the loader is
   * thrown as it is and caches nothing.
   */
  public V get(K key, Supplier<V> loader)
  {
    V value = mCache.getIfPresent(key);
    if (value == null)
    {
      value = loader.get();
      mCache.put(key, value);
    }
    return value;
  }

  public void put(K key, V value)
  {
    mCache.put(key, value);
  }

  public boolean isPresent(K key)
  {
    return mCache.getIfPresent(key) != null;
  }

  public void invalidate(K key)
  {
    mCache.invalidate(key);
  }

  public void invalidateAll()
  {
    mCache.invalidateAll();
  }

  public void lock()
  {
    mLock.lock();
  }

  public void unlock()
  {
    mLock.unlock();
  }
}
