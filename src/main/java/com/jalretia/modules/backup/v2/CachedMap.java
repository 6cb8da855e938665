package com.jalretia.modules.backup.v2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache of the last read values: the least recently used entry goes when it is full; an
 * entry is expired when what it was read from changes.
 */
public class CachedMap<K, V>
{
  private static final int DEFAULT_SIZE = 1000;

  private final Map<K, V> mMap;

  public CachedMap()
  {
    this(DEFAULT_SIZE);
  }

  public CachedMap(final int maxSize)
  {
    mMap = new LinkedHashMap<K, V>(16, 0.75f, true)
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
      {
        return size() > maxSize;
      }
    };
  }

  public synchronized V get(K key)
  {
    return mMap.get(key);
  }

  public synchronized void put(K key, V value)
  {
    mMap.put(key, value);
  }

  public synchronized void expire(K key)
  {
    mMap.remove(key);
  }

  public synchronized void clear()
  {
    mMap.clear();
  }
}
