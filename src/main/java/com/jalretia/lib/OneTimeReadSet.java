package com.jalretia.lib;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set whose elements can be found once: contains removes the element it finds. Safe for use
 * from several threads.
 */
public class OneTimeReadSet<T>
{
  private final Set<T> mSet = ConcurrentHashMap.newKeySet();

  public void add(T element)
  {
    mSet.add(element);
  }

  public boolean contains(T element)
  {
    return mSet.remove(element);
  }
}
