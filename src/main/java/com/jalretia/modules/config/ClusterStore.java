package com.jalretia.modules.config;

import com.jalretia.lib.Container;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one scope of the config store, by key. A record holds "key", "time" and either
 * "value" or "deleted"; an expired record is flagged "expired" and stays until
 * removeExpiredElements.
 */
public class ClusterStore
{
  private final String                 mScope;
  private final Map<String, Container> mRecords = new ConcurrentHashMap<>();

  public ClusterStore(String scope)
  {
    mScope = scope;
  }

  public String getScope()
  {
    return mScope;
  }

  /**
   * Null when there is no record or it has expired.
   */
  public Container get(String key)
  {
    Container record = mRecords.get(key);
    if (record == null || record.optBoolean("expired", false))
    {
      return null;
    }
    return record;
  }

  public void put(String key, Container record)
  {
    mRecords.put(key, record);
  }

  /**
   * Every record, expired ones included, as they are when it is called.
   */
  public Iterator<Container> getIterator()
  {
    return new ArrayList<>(mRecords.values()).iterator();
  }

  public void removeExpiredElements()
  {
    mRecords.values().removeIf(record -> record.optBoolean("expired", false));
  }
}
