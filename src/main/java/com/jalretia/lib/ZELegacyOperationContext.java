/*
 * Holds a string-keyed map of arbitrary values, with typed readers, numeric counters and set
 * helpers built on it. Every accessor takes one ReentrantLock. The compound methods add, addToSet
 * and initAttr take the lock and then call getAttr and setAttr, which take it again. Reentrancy
 * allows this, and it makes each read-modify-write a single step for other threads.
 */
package com.jalretia.lib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ZELegacyOperationContext
{

  private HashMap<String, Object> mContextMap;
  private final ReentrantLock mLock = new ReentrantLock();

  public ZELegacyOperationContext()
  {
    mContextMap = new HashMap<String, Object>();
  }

  private final void lock()
  {
    mLock.lock();
  }

  private final void unlock()
  {
    mLock.unlock();
  }

  public HashMap<String, Object> getMap()
  {
    lock();
    try
    {
      // Returns the backing map itself, not a copy, so edits made through it are seen by every
      // accessor here.
      return mContextMap;
    }
    finally
    {
      unlock();
    }
  }
  
  public boolean hasAttr(String key)
  {
    lock();
    try
    {
      return mContextMap.containsKey(key);
    }
    finally
    {
      unlock();
    }
  }

  public void setAttr(String key, Object obj)
  {
    lock();
    try
    {
      mContextMap.put(key, obj);
    }
    finally
    {
      unlock();
    }
  }

  public Object getAttr(String key, Object def)
  {
    lock();
    try
    {
      // A key mapped to null counts as missing, so def is returned in both cases.
      if(!mContextMap.containsKey(key) || mContextMap.get(key) == null)
      {
        return def;
      }
      return mContextMap.get(key);
    }
    finally
    {
      unlock();
    }
  }

  public Object getAttr(String key)
  {
    return getAttr(key, null);
  }

  public String getString(String key, String def)
  {
    Object attr = getAttr(key, def);
    // Non-string values go through String.valueOf, so an Integer 7 gives "7".
    return attr != null ? String.valueOf(attr) : null;
  }

  public String getString(String key)
  {
    return getString(key, null);
  }

  public int inc(String key)
  {
    return add(key, 1);
  }

  public int add(String key, Integer elem)
  {
    lock();
    try
    {
      // A missing counter starts at 0. Any other value is parsed from its toString, so a stored
      // "5" plus 1 gives 6, which is then saved as an Integer, while non-numeric text throws
      // NumberFormatException.
      Object obj = getAttr(key, 0);
      Integer num;
      if(obj instanceof Integer)
      {
        num = (Integer)obj;
      }
      else
      {
        num = Integer.valueOf(obj.toString());
      }
      num += elem;
      setAttr(key, num);
      return num;
    }
    finally
    {
      unlock();
    }
  }

  public long add(String key, Long elem)
  {
    lock();
    try
    {
      // Accepts a stored Long or Integer; any other value is cast to String and parsed, so other
      // types raise ClassCastException.
      Object obj = getAttr(key, 0L);
      Long num;
      if(obj instanceof Long)
        num = (Long) obj;
      else if(obj instanceof Integer)
        num = ((Integer) obj).longValue();
      else
        num = Long.valueOf((String) obj);
      num += elem;
      setAttr(key, num);
      return num;
    }
    finally
    {
      unlock();
    }
  }
  
  public void delFromSet(String key, Object obj)
  {
    lock();
    try
    {
      Set list = getSet(key);
      if(list != null)
      {
        list.remove(obj);
      }
    }
    finally
    {
      unlock();
    }
  }

  public void addToSet(String key, Object obj)
  {
    lock();
    try
    {
      Set list = getSet(key);
      // The first addToSet on a key creates and stores a HashSet, while delFromSet on a missing
      // key does nothing.
      if(list == null)
      {
        list = new HashSet();
        setAttr(key, list);
      }
      list.add(obj);
    }
    finally
    {
      unlock();
    }
  }

  public Set getSet(String key)
  {
    return (Set) getAttr(key, null);
  }
  
  public List<String> getStringLinkedList(String key)
  {
    return getLinkedList(key);
  }
  
  public List<Integer> getIntegerLinkedList(String key)
  {
    return getLinkedList(key);
  }
  
  public List<Long> getLongLinkedList(String key)
  {
    return getLinkedList(key);
  }
  
  protected List getLinkedList(String key)
  {
    return (List)getAttr(key, null);
  }

  public <T> T initAttr(String key, T defaultObj)
  {
    lock();
    try
    {
      // With a null defaultObj the key ends up mapped to null, which getAttr still treats as
      // missing.
      Object obj = getAttr(key);
      if(obj != null)
      {
        return (T)obj;
      }
      setAttr(key, defaultObj);
      return defaultObj;
    }
    finally
    {
      unlock();
    }
  }
}
